/*
 * Orders delivery assignments by deliveredAt in descending order: the arguments to compareValues
 * are swapped, so the newest delivery sorts first.
 */
package com.oblavan.app.util

import com.oblavan.app.model.DeliveryAssignment

import kotlin.comparisons.compareValues

private class DeliveryPdfDeliveryAssignmentComparator : java.util.Comparator<DeliveryAssignment> {
    override fun compare(o1: DeliveryAssignment, o2: DeliveryAssignment): Int = compareValues(o2.deliveredAt, o1.deliveredAt)
}
