/*
 * Fulfillment choices for WhatsApp orders; drafts default to NONE.
 */
package com.oblavan.app.model

enum class WhatsAppFulfillmentType { NONE, PICKUP, DELIVERY }
