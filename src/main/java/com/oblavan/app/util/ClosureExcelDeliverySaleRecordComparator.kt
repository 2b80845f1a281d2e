/*
 * Orders delivery sale records by deliveredAt in ascending order, so earlier deliveries come
 * first, using compareValues.
 */
package com.oblavan.app.util

import com.oblavan.app.model.DeliverySaleRecord

import kotlin.comparisons.compareValues

private class ClosureExcelDeliverySaleRecordComparator : java.util.Comparator<DeliverySaleRecord> {
    override fun compare(o1: DeliverySaleRecord, o2: DeliverySaleRecord): Int =
        compareValues(o1.deliveredAt, o2.deliveredAt)
}
