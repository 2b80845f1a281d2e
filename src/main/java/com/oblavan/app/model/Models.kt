/*
 * Derives payment views of a RestaurantOrder. paymentEntries substitutes one synthesized legacy
 * payment for paid orders with no payment records, and the per-method total and effective method
 * build on it, while collectedTotal sums only recorded payments. remainingItems subtracts
 * quantities paid, matched per product key, from the ordered lines.
 */
package com.oblavan.app.model

/**
 * Matches lines by product id, falling back to the trimmed lowercase name when the id is blank.
 */
private fun paymentKey(line: OrderLine): String =
    line.productId.ifBlank { line.name.trim().lowercase() }

/** Pagos registrados de la orden; si no hay y la orden está pagada, un pago heredado con el total. */
fun RestaurantOrder.paymentEntries(): List<TablePayment> =
    when {
        payments.isNotEmpty() -> payments
        status == OrderStatus.PAID && paidAt > 0 -> listOf(
            TablePayment(
                id = "$id-legacy-payment",
                items = items,
                paymentMethod = paymentMethod,
                total = total,
                amountReceived = amountReceived.takeIf { it > 0 } ?: total,
                changeDue = changeDue,
                paidAt = paidAt
            )
        )
        else -> emptyList()
    }

fun RestaurantOrder.collectedTotal(): Double =
    payments.sumOf { it.total }

/** Pedido completo menos lo ya cobrado. */
fun RestaurantOrder.remainingItems(): List<OrderLine> {
    val paidByLine = payments
        .flatMap { it.items }
        .groupBy { paymentKey(it) }
        .mapValues { entry -> entry.value.sumOf { it.qty } }
    // Ordered qty 3 with 2 paid under the same key leaves a copy with qty 1; overpaid lines clamp
    // to zero and drop.
    return items.mapNotNull { line ->
        val remaining = (line.qty - (paidByLine[paymentKey(line)] ?: 0)).coerceAtLeast(0)
        if (remaining > 0) line.copy(qty = remaining) else null
    }
}

fun RestaurantOrder.paymentTotal(method: PaymentMethod): Double =
    paymentEntries().filter { it.paymentMethod == method }.sumOf { it.total }

fun RestaurantOrder.effectivePaymentMethod(): PaymentMethod =
    paymentEntries()
        .map { it.paymentMethod }
        .filter { it != PaymentMethod.UNPAID }
        .distinct()
        .let {
            when (it.size) {
                0 -> paymentMethod
                1 -> it.first()
                else -> PaymentMethod.MIXED
            }
        }
