package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.TablePayment
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.WhatsAppOrderStatus
import com.google.firebase.firestore.DocumentSnapshot

// Helpers that build order, table payment and expense models from stored maps, and the
// readers that pull typed values out of a Firestore document snapshot.
class RestaurantRepository {

    /**
     * Any missing or wrongly typed field falls back to an empty string, zero or empty list, so a
     * partial document still yields an order. Enum names that valueOf rejects, including the empty
     * string, fall back to OPEN, UNPAID, TABLE or NONE. A blank customer name becomes "Consumidor
     * Final".
     */
    private fun orderFromMap(m: Map<*, *>): RestaurantOrder = RestaurantOrder(
        id = m["id"]?.toString() ?: "",
        tableId = m["tableId"]?.toString() ?: "",
        tableNumber = (m["tableNumber"] as? Number)?.toInt() ?: 0,
        waiterUid = m["waiterUid"]?.toString() ?: "",
        waiterName = m["waiterName"]?.toString() ?: "",
        items = (m["items"] as? List<*>)?.mapNotNull { row ->
            val d = row as? Map<*, *> ?: return@mapNotNull null
            // Rows that are not maps are dropped. The quantity is truncated by toInt, so 2.9 reads
            // as 2.
            OrderLine(
                productId = d["productId"]?.toString() ?: "",
                name = d["name"]?.toString() ?: "",
                qty = (d["qty"] as? Number)?.toInt() ?: 0,
                unitPrice = (d["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                changeLabel = d["changeLabel"]?.toString() ?: "",
                changedQty = (d["changedQty"] as? Number)?.toInt() ?: 0,
            )
        } ?: emptyList(),
        notes = m["notes"]?.toString() ?: "",
        total = (m["total"] as? Number)?.toDouble() ?: 0.0,
        status = runCatching { OrderStatus.valueOf(m["status"]?.toString() ?: "") }.getOrDefault(OrderStatus.OPEN),
        paymentMethod = runCatching { PaymentMethod.valueOf(m["paymentMethod"]?.toString() ?: "") }.getOrDefault(PaymentMethod.UNPAID),
        createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0L,
        paidAt = (m["paidAt"] as? Number)?.toLong() ?: 0L,
        customerId = m["customerId"]?.toString() ?: "",
        customerName = m["customerName"]?.toString().orEmpty().ifBlank { "Consumidor Final" },
        customerTaxId = m["customerTaxId"]?.toString() ?: "",
        customerAddress = m["customerAddress"]?.toString() ?: "",
        customerPhone = m["customerPhone"]?.toString() ?: "",
        customerEmail = m["customerEmail"]?.toString() ?: "",
        amountReceived = (m["amountReceived"] as? Number)?.toDouble() ?: 0.0,
        changeDue = (m["changeDue"] as? Number)?.toDouble() ?: 0.0,
        tablePayments = (m["payments"] as? List<*>)?.mapNotNull { entry ->
            val row = entry as? Map<*, *> ?: return@mapNotNull null
            // Split payments are read from the "payments" key. Entries that are not maps are
            // skipped.
            tablePaymentFromMap(row)
        } ?: emptyList(),
        salesChannel = runCatching { SalesChannel.valueOf(m["salesChannel"]?.toString() ?: "") }
            .getOrDefault(SalesChannel.TABLE),
        channelSequence = (m["channelSequence"] as? Number)?.toInt() ?: 0,
        dailySequence = (m["dailySequence"] as? Number)?.toInt() ?: 0,
        fulfillmentType = runCatching { WhatsAppFulfillmentType.valueOf(m["whatsappFulfillment"]?.toString() ?: "") }
            .getOrDefault(WhatsAppFulfillmentType.NONE),
        whatsappStatus = runCatching { WhatsAppOrderStatus.valueOf(m["whatsappStatus"]?.toString() ?: "") }
            .getOrDefault(WhatsAppOrderStatus.NONE),
        requestedPaymentMethod = runCatching { PaymentMethod.valueOf(m["requestedPaymentMethod"]?.toString() ?: "") }
            .getOrDefault(PaymentMethod.UNPAID),
        externalReference = m["externalReference"]?.toString() ?: "",
        deliveryAssignmentId = m["deliveryAssignmentId"]?.toString() ?: "",
        printStatus = m["printStatus"]?.toString() ?: "",
        printClaimExpiresAt = (m["printClaimExpiresAt"] as? Number)?.toLong() ?: 0L,
        printedAt = (m["printedAt"] as? Number)?.toLong() ?: 0L,
        readyAt = (m["readyAt"] as? Number)?.toLong() ?: 0L,
        completedAt = (m["completedAt"] as? Number)?.toLong() ?: 0L,
        updatedAt = (m["updatedAt"] as? Number)?.toLong() ?: 0L,
        updatedByUid = m["updatedByUid"]?.toString() ?: "",
        updatedByName = m["updatedByName"]?.toString() ?: "",
        lastAction = m["lastAction"]?.toString() ?: "",
        cancelledAt = (m["cancelledAt"] as? Number)?.toLong() ?: 0L,
        cancelledByUid = m["cancelledByUid"]?.toString() ?: "",
        cancelledByName = m["cancelledByName"]?.toString() ?: "",
        cancellationReason = m["cancellationReason"]?.toString() ?: "",
    )

    /**
     * An unknown or missing payment method defaults to CASH here, while a whole order defaults to
     * UNPAID.
     */
    private fun tablePaymentFromMap(m: Map<*, *>): TablePayment = TablePayment(
        id = m["id"]?.toString() ?: "",
        items = (m["items"] as? List<*>)?.mapNotNull { row ->
            val d = row as? Map<*, *> ?: return@mapNotNull null
            // These line fields match the order line parsing in orderFromMap, so a change to
            // OrderLine must be made in both places.
            OrderLine(
                productId = d["productId"]?.toString() ?: "",
                name = d["name"]?.toString() ?: "",
                qty = (d["qty"] as? Number)?.toInt() ?: 0,
                unitPrice = (d["unitPrice"] as? Number)?.toDouble() ?: 0.0,
                changeLabel = d["changeLabel"]?.toString() ?: "",
                changedQty = (d["changedQty"] as? Number)?.toInt() ?: 0,
            )
        }.orEmpty(),
        paymentMethod = runCatching { PaymentMethod.valueOf(m["paymentMethod"]?.toString() ?: "") }
            .getOrDefault(PaymentMethod.CASH),
        total = (m["total"] as? Number)?.toDouble() ?: 0.0,
        amountReceived = (m["amountReceived"] as? Number)?.toDouble() ?: 0.0,
        changeDue = (m["changeDue"] as? Number)?.toDouble() ?: 0.0,
        paidAt = (m["paidAt"] as? Number)?.toLong() ?: 0L,
    )

    /**
     * A missing, zero or negative quantity is stored as 1, so a stored -3 reads as 1. A missing
     * unit value reads as 0.0.
     */
    private fun expenseFromMap(m: Map<*, *>): BusinessExpense = BusinessExpense(
        id = m["id"]?.toString() ?: "",
        expenseType = m["expenseType"]?.toString() ?: "",
        quantity = (m["quantity"] as? Number)?.toInt()?.coerceAtLeast(1) ?: 1,
        unitValue = (m["unitValue"] as? Number)?.toDouble() ?: 0.0,
        observation = m["observation"]?.toString() ?: "",
        createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0L,
        createdByUid = m["createdByUid"]?.toString() ?: "",
        createdByName = m["createdByName"]?.toString() ?: "",
        cashClosureId = m["cashClosureId"]?.toString() ?: "",
        accountedAt = (m["accountedAt"] as? Number)?.toLong() ?: 0L,
    )

    /**
     * A missing field reads as an empty string.
     */
    private fun DocumentSnapshot.s(key: String): String = getString(key).orEmpty()
    /**
     * Casting through Number accepts values stored as either whole or decimal numbers, so 5 reads
     * as 5.0.
     */
    private fun DocumentSnapshot.n(key: String): Double = (get(key) as? Number)?.toDouble() ?: 0.0
    /**
     * Decimal values are truncated, so 12.7 reads as 12.
     */
    private fun DocumentSnapshot.l(key: String): Long = (get(key) as? Number)?.toLong() ?: 0L
    /**
     * The fallback is used only when getBoolean returns null.
     */
    private fun DocumentSnapshot.b(key: String, fallback: Boolean = false): Boolean =
        getBoolean(key) ?: fallback
}
