/*
 * Snapshot of the cash register: open flag, opening amount, open time and who opened it.
 */
package com.oblavan.app.model

/**
 * All defaults together describe a closed register with a zero opening amount.
 */
data class CashRegisterState(
    val isOpen: Boolean = false,
    val openingAmount: Double = 0.0,
    val openedAt: Long = 0L,
    val openedByUid: String = "",
    val openedByName: String = ""
)
