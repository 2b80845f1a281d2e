package com.oblavan.app.model

/**
 * Forma de pago del pedido.
 */
enum class PaymentMethod { CASH, TRANSFER, CARD, MIXED, PEDIDOS_YA, UNPAID }
