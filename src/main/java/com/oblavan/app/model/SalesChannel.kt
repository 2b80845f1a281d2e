package com.oblavan.app.model

/**
 * Canal de origen de una orden.
 */
enum class SalesChannel {
    /**
     * Renaming a constant changes the text that name() returns and valueOf() accepts.
     */
    TABLE,
    DELIVERY,
    PEDIDOS_YA,
    WHATSAPP_AI,
    RESERVATION,
}
