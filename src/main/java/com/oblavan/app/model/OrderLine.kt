package com.oblavan.app.model

/**
 * Línea de pedido.
 *
 * changeLabel / changedQty registran un cambio sobre la línea del producto.
 */
data class OrderLine(
    val productId: String = "",
    val name: String = "",
    val qty: Int = 0,
    val unitPrice: Double = 0.0,
    val changeLabel: String = "",
    val changedQty: Int = 0,
) {
    /**
     * Recomputed on every read from qty and unitPrice, ignoring changedQty; qty 3 at 2.5 gives
     * 7.5.
     */
    val subtotal: Double get() = qty * unitPrice
}
