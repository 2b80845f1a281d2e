/*
 * Records one paid table bill: its order lines, payment method, total, amount received and change
 * due.
 */
package com.oblavan.app.model

data class TablePayment(
    val id: String = "",
    val items: List<OrderLine> = emptyList(),
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val total: Double = 0.0,
    val amountReceived: Double = 0.0,
    val changeDue: Double = 0.0,
    val paidAt: Long = 0L
)
