package com.oblavan.app.model

/** Ventas agrupadas por usuario que creó la orden (reportes). */
data class OrderCreatorSalesRow(
    val userName: String = "",
    val orderCount: Int = 0,
    val itemCount: Int = 0,
    val salesTotal: Double = 0.0
)
