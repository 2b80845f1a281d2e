package com.oblavan.app.data

/**
 * Records one sold product's quantity and unit price together with its order and creator.
 */
data class SoldLine(
    val productId: String,
    val productName: String,
    val quantity: Int,
    val unitPrice: Double,
    val orderId: String,
    val creator: String
)
