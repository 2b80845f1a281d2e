/*
 * Carries one purchased subscription's product id, purchase token and order id to onPurchase.
 */
package com.oblavan.app.data

data class GooglePlayPurchase(
    val productId: String,
    val purchaseToken: String,
    val orderId: String,
)
