package com.oblavan.app.data

import android.content.Context
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.abs

class RestaurantRepository(
    context: Context
) {
    private val local = LocalStore(context)

    private val _orders = MutableStateFlow(listOf<RestaurantOrder>())
    private val _tables = MutableStateFlow(listOf<RestaurantTable>())

    private var restaurantId: String = ""
    private var current: UserProfile? = null

    suspend fun updateTableOrder(order: RestaurantOrder, lines: List<OrderLine>, note: String): RestaurantOrder {
        // Lines match by productId, falling back to the trimmed, lowercased name when it is blank.
        // If two old items share a key, associateBy keeps only the last one.
        fun lineKey(line: OrderLine): String = line.productId.ifBlank { line.name.trim().lowercase() }

        /** Swaps the committed order and its table into the published state. */
        fun publish(
            oldOrder: RestaurantOrder,
            newOrder: RestaurantOrder,
            oldTable: RestaurantTable,
            newTable: RestaurantTable
        ) {
            _orders.value = _orders.value.map { if (it.id == oldOrder.id) newOrder else it }
            _tables.value = _tables.value.map { if (it.id == oldTable.id) newTable else it }
        }

        val user = requireNotNull(current) { "Debes iniciar sesión nuevamente" }
        // Checks run against the published copy of the order when there is one, so a stale caller
        // copy cannot slip past the status or payment checks.
        val currentOrder = _orders.value.firstOrNull { it.id == order.id } ?: order
        require(currentOrder.status == OrderStatus.OPEN && currentOrder.salesChannel == SalesChannel.TABLE) { "El pedido ya no está abierto" }
        require(currentOrder.payments.isEmpty()) { "No se puede modificar una mesa que ya tiene pagos parciales" }
        require(user.role == UserRole.ADMIN || (user.role == UserRole.STAFF && currentOrder.waiterUid == user.uid)) { "Solo el Administrador o el Mesero asignado puede modificar este pedido" }
        require(lines.isNotEmpty()) { "Agrega al menos un producto; para quitar todo usa Anular pedido" }
        // Limits are at most 100 lines, qty 1..10,000 and a non-negative unit price. An empty list
        // is rejected above, and cancelling is the way to clear an order.
        require(lines.size <= 100 && lines.all { it.qty in 1..10_000 && it.unitPrice >= 0.0 }) { "El detalle del pedido no es válido" }
        val cleanNote = note.trim().take(1_000)
        val now = System.currentTimeMillis()
        val originalKeys = currentOrder.items.associateBy { lineKey(it) }
        // Marks each line as added, modified or unchanged against the previous items.
        val changedLines = lines.map { line ->
            val key = lineKey(line)
            val original = originalKeys[key]
            when {
                original == null -> line.copy(modificationType = "Agregado", addedQty = line.qty)
                // A quantity increase with the same name and price (within 0.001) counts as added
                // for the difference only: 2 → 5 gives addedQty 3.
                line.qty > original.qty && line.name == original.name && abs(line.unitPrice - original.unitPrice) < 0.001 -> line.copy(modificationType = "Agregado", addedQty = line.qty - original.qty)
                // A decrease, rename or price change is marked modified with addedQty 0. Old items
                // missing from lines are dropped without a marker.
                line.qty != original.qty || line.name != original.name || abs(line.unitPrice - original.unitPrice) >= 0.001 -> line.copy(modificationType = "Modificado", addedQty = 0)
                else -> line.copy(modificationType = "", addedQty = 0)
            }
        }
        // The total is recomputed from the new lines' subtotals, and the table's currentTotal
        // below is set to match it.
        val updated = currentOrder.copy(items = changedLines, note = cleanNote, total = changedLines.sumOf { it.subtotal }, lastModifiedAtMillis = now, lastModifiedByUid = user.uid, lastModifiedByName = user.displayName, lastOperation = "MODIFIED")
        val currentTable = _tables.value.firstOrNull { it.id == currentOrder.tableId } ?: error("No se encontró la Mesa ${currentOrder.tableNumber}")
        require(currentTable.status == TableStatus.OCCUPIED) { "La mesa ya no tiene un pedido abierto" }
        val updatedTable = currentTable.copy(currentTotal = updated.total)
        // In demo mode the new state is published first and then saved locally, and no
        // notification is sent.
        if (AppConfig.demoMode) {
            publish(currentOrder, updated, currentTable, updatedTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
        } else {
            val firestore = FirebaseFirestore.getInstance()
            val restaurantRef = TenantPaths.restaurant(firestore, restaurantId)
            // Both documents go in one batch so the order and the table change together. State is
            // published only after the commit, so a failed write leaves the flows unchanged.
            firestore.runBatch { batch ->
                batch.set(restaurantRef.collection("orders").document(updated.id), updated.toMap())
                batch.set(restaurantRef.collection("tables").document(updatedTable.id), updatedTable.toMap())
            }.awaitResult()
            publish(currentOrder, updated, currentTable, updatedTable)
            notifyInBackground("notifyTableOrderChanged", mapOf("orderId" to updated.id, "action" to "MODIFIED"))
        }
        return updated
    }

    suspend fun cancelTableOrder(order: RestaurantOrder, reason: String): RestaurantOrder {
        /** Swaps the committed order and its table into the published state. */
        fun publish(
            oldOrder: RestaurantOrder,
            newOrder: RestaurantOrder,
            oldTable: RestaurantTable,
            newTable: RestaurantTable
        ) {
            _orders.value = _orders.value.map { if (it.id == oldOrder.id) newOrder else it }
            _tables.value = _tables.value.map { if (it.id == oldTable.id) newTable else it }
        }

        val user = requireNotNull(current) { "Debes iniciar sesión nuevamente" }
        val currentOrder = _orders.value.firstOrNull { it.id == order.id } ?: order
        require(currentOrder.status == OrderStatus.OPEN && currentOrder.salesChannel == SalesChannel.TABLE) { "El pedido ya no está abierto" }
        require(currentOrder.payments.isEmpty()) { "No se puede anular una mesa que ya tiene pagos parciales" }
        require(user.role == UserRole.ADMIN || (user.role == UserRole.STAFF && currentOrder.waiterUid == user.uid)) { "Solo el Administrador o el Mesero asignado puede anular este pedido" }
        // Whitespace runs collapse to single spaces and the text is capped at 300 characters. A
        // blank reason gets a default text.
        val cleanReason = reason.trim().replace(Regex("\\s+"), " ").take(300).ifBlank { "Cliente canceló el pedido" }
        val now = System.currentTimeMillis()
        val cancelled = currentOrder.copy(
            status = OrderStatus.CANCELLED,
            lastModifiedAtMillis = now,
            lastModifiedByUid = user.uid,
            lastModifiedByName = user.displayName,
            lastOperation = "CANCELLED",
            cancelledAtMillis = now,
            cancelledByUid = user.uid,
            cancelledByName = user.displayName,
            cancelReason = cleanReason
        )
        val currentTable = _tables.value.firstOrNull { it.id == currentOrder.tableId } ?: error("No se encontró la Mesa ${currentOrder.tableNumber}")
        // Freeing the table clears its order link, names and total so it can take a new order.
        val freeTable = currentTable.copy(status = TableStatus.FREE, currentOrderId = "", waiterName = "", openedByName = "", currentTotal = 0.0)
        if (AppConfig.demoMode) {
            publish(currentOrder, cancelled, currentTable, freeTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
        } else {
            val firestore = FirebaseFirestore.getInstance()
            val restaurantRef = TenantPaths.restaurant(firestore, restaurantId)
            firestore.runBatch { batch ->
                batch.set(restaurantRef.collection("orders").document(cancelled.id), cancelled.toMap())
                batch.set(restaurantRef.collection("tables").document(freeTable.id), freeTable.toMap())
            }.awaitResult()
            publish(currentOrder, cancelled, currentTable, freeTable)
            notifyInBackground("notifyTableOrderChanged", mapOf("orderId" to cancelled.id, "action" to "CANCELLED", "reason" to cleanReason))
        }
        return cancelled
    }

}
