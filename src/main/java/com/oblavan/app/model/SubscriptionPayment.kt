/*
 * Describes one subscription payment for a restaurant, tying a plan and payment provider to a
 * status, amount, transaction ids, creation and approval times and a payment URL.
 */
package com.oblavan.app.model

data class SubscriptionPayment(
    val id: String = "",
    val restaurantId: String = "",
    val restaurantName: String = "",
    val plan: SubscriptionPlan = SubscriptionPlan.BASIC,
    val provider: PaymentProvider = PaymentProvider.GOOGLE_PLAY,
    val status: SubscriptionPaymentStatus = SubscriptionPaymentStatus.PENDING,
    val amount: Double = 0.0,
    val providerTransactionId: String = "",
    val clientTransactionId: String = "",
    val createdAt: Long = 0L,
    val approvedAt: Long = 0L,
    val paymentUrl: String = ""
)
