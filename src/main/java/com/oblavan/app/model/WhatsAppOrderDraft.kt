package com.oblavan.app.model

import java.util.UUID

/** Draft of an order taken over WhatsApp. */
data class WhatsAppOrderDraft(
    val requestId: String = UUID.randomUUID().toString(),
    val customerName: String = "",
    val customerPhone: String = "",
    val customerAddress: String = "",
    val fulfillment: WhatsAppFulfillmentType = WhatsAppFulfillmentType.NONE,
    val items: List<OrderLine> = emptyList(),
    val notes: String = "",
    val sourceSummary: String = "",
    val loaded: Boolean = false
)
