/*
 * Enumerates order states, from NONE through preparation and readiness to COMPLETED or CANCELLED.
 */
package com.oblavan.app.model

enum class WhatsAppOrderStatus {
    NONE, CONFIRMED, PREPARING,
    READY_FOR_PICKUP, READY_FOR_DELIVERY,
    WAITING_RIDER, COMPLETED, CANCELLED
}
