/*
 * Holds one restaurant order as an immutable value, covering table and waiter, ordered lines,
 * customer and payment details, sales channel and WhatsApp state, and print, lifecycle and
 * cancellation timestamps.
 */
package com.oblavan.app.model

/**
 * Every property has a default, so an order can be built with no arguments, starting from zero
 * timestamps, empty strings and a fixed customerName label. Changes go through the data class
 * copy, and nothing here derives total, changeDue or the sequence numbers from items or payments,
 * so whoever builds or copies an order must keep those values consistent.
 */
data class RestaurantOrder(
    val id: String = "",
    val tableId: String = "",
    val tableNumber: Int = 0,
    val waiterUid: String = "",
    val waiterName: String = "",
    val items: List<OrderLine> = emptyList(),
    val notes: String = "",
    val total: Double = 0.0,
    val status: OrderStatus = OrderStatus.OPEN,
    val paymentMethod: PaymentMethod = PaymentMethod.UNPAID,
    val createdAt: Long = 0L,
    val paidAt: Long = 0L,
    val customerId: String = "",
    val customerName: String = "Consumidor final",
    val customerTaxId: String = "",
    val customerAddress: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",
    val amountReceived: Double = 0.0,
    val changeDue: Double = 0.0,
    val payments: List<TablePayment> = emptyList(),
    val salesChannel: SalesChannel = SalesChannel.TABLE,
    val channelSequence: Int = 0,
    val dailySequence: Int = 0,
    val whatsappFulfillment: WhatsAppFulfillmentType = WhatsAppFulfillmentType.NONE,
    val whatsappStatus: WhatsAppOrderStatus = WhatsAppOrderStatus.NONE,
    val requestedPaymentMethod: PaymentMethod = PaymentMethod.UNPAID,
    val externalReference: String = "",
    val deliveryAssignmentId: String = "",
    val printStatus: String = "",
    val printClaimExpiresAt: Long = 0L,
    val printedAt: Long = 0L,
    val readyAt: Long = 0L,
    val completedAt: Long = 0L,
    val updatedAt: Long = 0L,
    val updatedByUid: String = "",
    val updatedByName: String = "",
    val lastAction: String = "",
    val cancelledAt: Long = 0L,
    val cancelledByUid: String = "",
    val cancelledByName: String = "",
    val cancellationReason: String = ""
)
