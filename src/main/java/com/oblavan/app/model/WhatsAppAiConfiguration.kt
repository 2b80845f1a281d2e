/*
 * Holds WhatsApp AI settings with a monthly order limit and count; the defaults describe an
 * unconnected, AI-disabled state with pickup and delivery on.
 */
package com.oblavan.app.model

/** WhatsApp Business AI settings. */
data class WhatsAppAiConfiguration(
    val connectionStatus: String = "NOT_CONNECTED",
    val displayPhoneNumber: String = "",
    val verifiedName: String = "",
    val aiEnabled: Boolean = false,
    val businessInstructions: String = "",
    val pickupEnabled: Boolean = true,
    val deliveryEnabled: Boolean = true,
    val autoAssignDelivery: Boolean = true,
    val monthlyOrderLimit: Int = 1000,
    val monthlyOrderCount: Int = 0,
    val usageMonth: String = "",
    val connectedAt: Long = 0L,
    val loaded: Boolean = false
) {
    /**
     * Only the exact, case-sensitive string CONNECTED counts; the default yields false.
     */
    val connected: Boolean get() = connectionStatus == "CONNECTED"
}
