package com.oblavan.app.data

import android.content.Context
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.TablePayment
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.remainingItems
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID
import kotlin.math.abs

class RestaurantRepository(context: Context) {

    private val _tables = MutableStateFlow<List<RestaurantTable>>(emptyList())

    private val _orders = MutableStateFlow<List<RestaurantOrder>>(emptyList())

    private val _cashRegister = MutableStateFlow(CashRegisterState())

    private val local = LocalStore(context)
    private var current: UserProfile? = null
    private var restaurantId: String = ""

    // --- Recepción / mesas / cocina ---

    suspend fun markPaid(
        table: RestaurantTable,
        method: PaymentMethod,
        customer: RestaurantCustomer? = null,
        amountReceived: Double = 0.0,
        selectedItems: List<OrderLine>? = null,
        requireOpenCash: Boolean = true,
    ): RestaurantOrder {
        if (requireOpenCash) {
            require(_cashRegister.value.isOpen) { "Abre Caja antes de registrar cobros" }
        }
        // The cached table is preferred over the argument when it is present.
        val latestTable = _tables.value.firstOrNull { it.id == table.id } ?: table
        // The order is found by the table's openOrderId first, then the newest open order for the
        // table.
        val currentOrder = _orders.value.firstOrNull {
            it.id == latestTable.openOrderId && it.status == OrderStatus.OPEN
        } ?: _orders.value
            .filter { it.tableId == latestTable.id && it.status == OrderStatus.OPEN }
            .maxByOrNull { it.createdAt }
            ?: error("No existe un pedido abierto para la Mesa ${latestTable.number}")
        val user = current
        // Only cash, transfer and card are accepted.
        val payMethod =
            if (method in setOf(PaymentMethod.CASH, PaymentMethod.TRANSFER, PaymentMethod.CARD)) {
                method
            } else {
                throw IllegalArgumentException("Selecciona una forma de pago")
            }
        // The id and timestamp are made once, outside the transaction, so a retried transaction
        // body reuses the same values.
        val paymentId = "pay-${UUID.randomUUID()}"
        val paidAt = System.currentTimeMillis()

        // Demo mode saves to LocalStore instead of Firestore.
        if (AppConfig.demoMode) {
            val (updatedOrder, updatedTable) = applyPayment(
                user = user,
                selectedItems = selectedItems,
                method = payMethod,
                amountReceived = amountReceived,
                paymentId = paymentId,
                paidAt = paidAt,
                customer = customer,
                order = currentOrder,
                table = latestTable,
            )
            publishPaymentLocally(updatedOrder, updatedTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
            return updatedOrder
        }

        val db = FirebaseFirestore.getInstance()
        val restaurantRef = TenantPaths.restaurant(db, restaurantId)
        val orderRef = restaurantRef.collection("orders").document(currentOrder.id)
        val tableRef = restaurantRef.collection("tables").document(latestTable.id)
        // The transaction re-reads the order and the table, so the payment is checked against
        // stored state rather than cached lists. Any require in applyPayment aborts it before
        // either document is written.
        val (updatedOrder, updatedTable) = awaitResult(
            db.runTransaction { transaction ->
                val latestOrder = orderFrom(transaction.get(orderRef))
                val latestTableFromFirestore = tableFrom(transaction.get(tableRef))
                val result = applyPayment(
                    user = user,
                    selectedItems = selectedItems,
                    method = payMethod,
                    amountReceived = amountReceived,
                    paymentId = paymentId,
                    paidAt = paidAt,
                    customer = customer,
                    order = latestOrder,
                    table = latestTableFromFirestore,
                )
                transaction[orderRef] = result.first.toMap()
                transaction[tableRef] = result.second.toMap()
                result
            },
        )
        publishPaymentLocally(updatedOrder, updatedTable)
        return updatedOrder
    }

    /**
     * Lines without a productId are grouped by trimmed, lowercased name, so "Sopa " and "sopa"
     * count as one product.
     */
    private fun lineKey(line: OrderLine): String =
        line.productId.ifBlank { line.name.trim().lowercase() }

    /**
     * Rounds to two decimals with ties to even, so 10.006 becomes 10.01.
     */
    private fun cents(value: Double): Double = Math.rint(value * 100.0) / 100.0

    private fun applyPayment(
        user: UserProfile?,
        selectedItems: List<OrderLine>?,
        method: PaymentMethod,
        amountReceived: Double,
        paymentId: String,
        paidAt: Long,
        customer: RestaurantCustomer?,
        order: RestaurantOrder,
        table: RestaurantTable,
    ): Pair<RestaurantOrder, RestaurantTable> {
        require(order.status == OrderStatus.OPEN && order.salesChannel == SalesChannel.TABLE) {
            "La mesa ya no tiene un pedido pendiente"
        }
        // The table must still point at this open order. Otherwise it was closed or reassigned
        // after it was opened.
        require(table.status == TableStatus.OCCUPIED && table.openOrderId == order.id) {
            "La mesa cambió de estado; vuelve a abrirla antes de cobrar"
        }
        // STAFF users may charge only their own orders. A null user passes this check.
        check(user?.role != UserRole.STAFF || order.waiterUid == user.uid) {
            "Solo el Mesero asignado puede cobrar esta mesa"
        }

        val remaining = order.remainingItems()
        // A null selection pays everything still pending. Lines with zero or negative quantity are
        // dropped.
        val requestedItems = (selectedItems ?: remaining).filter { it.qty > 0 }
        // Duplicate selections of the same product add up their quantities.
        val requestedByProduct = requestedItems
            .groupBy { lineKey(it) }
            .mapValues { (_, lines) -> lines.sumOf { it.qty } }

        require(requestedByProduct.isNotEmpty()) { "Selecciona al menos un producto para cobrar" }
        requestedByProduct.keys.forEach { productKey ->
            require(remaining.any { lineKey(it) == productKey }) {
                "Uno de los productos seleccionados ya fue pagado"
            }
        }

        // A quantity above a line's pending quantity is rejected, not clamped.
        val paymentItems = remaining.mapNotNull { line ->
            val qty = requestedByProduct[lineKey(line)] ?: 0
            require(qty <= line.qty) {
                "La cantidad seleccionada de ${line.name} supera el saldo pendiente"
            }
            if (qty > 0) line.copy(qty = qty) else null
        }
        // The sum is rounded first. The require then rejects a selection that totals zero.
        val total = cents(paymentItems.sumOf { it.subtotal })
        require(total > 0.0) { "El valor parcial debe ser mayor a cero" }

        // Non-cash payments are taken as exactly the amount due.
        val received = if (method == PaymentMethod.CASH) amountReceived else total
        // Cash may fall short by less than a cent. A total of 10.00 with 9.995 received passes.
        require(method != PaymentMethod.CASH || received + 0.009 >= total) {
            "El valor recibido no cubre este pago"
        }
        // A cash amount within a cent of the total is recorded as the total, so no change is owed.
        val billedTotal = if (method == PaymentMethod.CASH && abs(received - total) < 0.01) total else received
        val payment = TablePayment(
            id = paymentId,
            items = paymentItems,
            method = method,
            amountDue = total,
            amountReceived = billedTotal,
            changeDue = cents((billedTotal - total).coerceAtLeast(0.0)),
            paidAt = paidAt,
        )
        val payments = order.payments + payment
        val paidOrder = order.copy(payments = payments)
        // Pending items are recomputed with the new payment included. The order is fully paid only
        // when none remain.
        val remainingAfter = paidOrder.remainingItems()
        val fullyPaid = remainingAfter.isEmpty()

        // Customer fields change only on full payment. Blank or missing customer values fall back
        // to fixed defaults.
        val updatedOrder = order.copy(
            status = if (fullyPaid) OrderStatus.PAID else OrderStatus.OPEN,
            paymentMethod = if (fullyPaid) method else PaymentMethod.UNPAID,
            paidAt = if (fullyPaid) paidAt else 0L,
            customerId = if (fullyPaid) customer?.id.orEmpty() else order.customerId,
            customerName = if (fullyPaid) {
                customer?.names?.takeIf { it.isNotBlank() } ?: "Consumidor Final"
            } else {
                order.customerName
            },
            customerTaxId = if (fullyPaid) {
                customer?.taxId?.takeIf { it.isNotBlank() } ?: "9999999999999"
            } else {
                order.customerTaxId
            },
            customerAddress = if (fullyPaid) {
                customer?.address?.takeIf { it.isNotBlank() } ?: "000000"
            } else {
                order.customerAddress
            },
            customerPhone = if (fullyPaid) {
                customer?.phone?.takeIf { it.isNotBlank() } ?: "000000"
            } else {
                order.customerPhone
            },
            customerEmail = if (fullyPaid) customer?.email.orEmpty() else order.customerEmail,
            amountReceived = cents(payments.sumOf { it.amountReceived }),
            changeDue = cents(payments.sumOf { it.changeDue }),
            payments = payments,
            salesChannel = SalesChannel.TABLE,
            closedAt = paidAt,
            closedByUid = user?.uid.orEmpty(),
            closedByName = user?.displayName.orEmpty(),
            fulfillmentStatus = if (fullyPaid) "PAID" else "PARTIAL_PAYMENT",
        )
        // Full payment frees the table and clears its session and waiter. A partial payment keeps
        // it occupied and sets the pending subtotal.
        val updatedTable = if (fullyPaid) {
            table.copy(
                status = TableStatus.FREE,
                sessionId = "",
                openOrderId = "",
                waiterUid = "",
                accountTotal = 0.0,
            )
        } else {
            table.copy(accountTotal = cents(remainingAfter.sumOf { it.subtotal }))
        }
        return updatedOrder to updatedTable
    }

    /**
     * Only entries already in the lists are replaced. Unknown ids are not added.
     */
    private fun publishPaymentLocally(order: RestaurantOrder, table: RestaurantTable) {
        _orders.value = _orders.value.map { if (it.id == order.id) order else it }
        _tables.value = _tables.value.map { if (it.id == table.id) table else it }
    }
}
