package com.oblavan.app.model

/**
 * Estados de un pedido.
 */
enum class OrderStatus {
    /**
     * Declaration order fixes each ordinal; inserting or reordering entries shifts ordinals.
     */
    OPEN,

    PAID,

    CANCELLED,
}
