/*
 * Immutable record of one numbered shift, holding its open and close times, an open flag and its
 * delivery assignments.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.DeliveryAssignment

internal data class DeliveryDayShift(
    val number: Int,
    val openedAt: Long,
    val closedAt: Long,
    val isOpen: Boolean,
    val deliveries: List<DeliveryAssignment>
)
