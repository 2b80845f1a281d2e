package com.oblavan.app.model

/** Mesa del salón. */
data class RestaurantTable(
    val id: String = "",
    val number: Int = 0,
    val status: TableStatus = TableStatus.FREE,
    val waiterUid: String = "",
    val waiterName: String = "",
    val openOrderId: String = "",
    val amount: Double = 0.0,
    val capacity: Int = 4,
)
