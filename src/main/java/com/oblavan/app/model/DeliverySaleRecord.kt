package com.oblavan.app.model

/** Venta cerrada por un repartidor. */
data class DeliverySaleRecord(
    val id: String = "",
    val riderName: String = "",
    val clientName: String = "",
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val total: Double = 0.0,
    val deliveredAt: Long = 0L
)
