package com.oblavan.app.data

import android.content.Context
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID

class RestaurantRepository(context: Context) {
    private val local = LocalStore(context)
    private val _menu = MutableStateFlow(local.menu())
    private val _tables = MutableStateFlow(local.tables())
    private val _orders = MutableStateFlow(local.orders())
    private var restaurantId: String? = null

    suspend fun addTable(capacity: Int) {
        require(capacity in setOf(2, 4, 6)) { "La capacidad debe ser 2, 4 o 6 puestos" }
        // Numbers continue from the highest existing one, so gaps left by deleted tables are not
        // reused. Tables 1, 2 and 5 give 6, and an empty list gives 1.
        val nextNumber = (_tables.value.maxOfOrNull { it.number } ?: 0) + 1
        val table = RestaurantTable(
            id = "t-${UUID.randomUUID()}",
            number = nextNumber,
            capacity = capacity
        )
        if (AppConfig.demoMode) {
            _tables.value = (_tables.value + table).sortedBy { it.number }
            local.saveTables(_tables.value)
            return
        }
        tenantCollection("tables").document(table.id).set(table.toMap()).awaitResult()
        // Removing any entry with the same id first keeps table ids unique in the flow.
        _tables.value = (_tables.value.filterNot { it.id == table.id } + table).sortedBy { it.number }
    }

    suspend fun deleteTable(table: RestaurantTable) {
        val current = _tables.value.find { it.id == table.id } ?: table
        check(current.status != TableStatus.OCCUPIED) { "No se puede eliminar una mesa ocupada" }
        if (AppConfig.demoMode) {
            _tables.value = _tables.value.filterNot { it.id == current.id }
            local.saveTables(_tables.value)
            return
        }
        tenantCollection("tables").document(current.id).delete().awaitResult()
        _tables.value = _tables.value.filterNot { it.id == current.id }
    }

    suspend fun submitOrder(
        table: RestaurantTable,
        waiter: UserProfile,
        lines: List<OrderLine>,
        note: String
    ): RestaurantOrder {
        // The flow's copy is checked because the passed table may be stale. The passed value is
        // used only when the id is no longer listed.
        val currentTable = _tables.value.find { it.id == table.id } ?: table
        require(currentTable.status == TableStatus.FREE) {
            "La Mesa ${currentTable.number} ya tiene un pedido abierto"
        }
        require(waiter.role in setOf(UserRole.ADMIN, UserRole.STAFF) && waiter.active) {
            "Selecciona un usuario habilitado"
        }
        require(lines.isNotEmpty()) { "El pedido no tiene productos" }
        val now = System.currentTimeMillis()

        val order = RestaurantOrder(
            id = "o-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}",
            tableId = currentTable.id,
            tableNumber = currentTable.number,
            waiterUid = waiter.uid,
            waiterName = waiter.displayName,
            lines = lines,
            notes = note,
            total = lines.sumOf { it.subtotal },
            openedAt = now,
            dailySequence = nextDailyOrderSequence(now)
        )
        val updatedTable = currentTable.copy(
            status = TableStatus.OCCUPIED,
            waiterUid = waiter.uid,
            waiterName = waiter.displayName,
            currentOrderId = order.id,
            currentTotal = order.total
        )

        // Demo mode skips Firestore and persists every list to the local store instead.
        if (AppConfig.demoMode) {
            publishOrderLocally(order, currentTable, updatedTable)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
            local.saveMenu(_menu.value)
            return order
        }

        val fs = FirebaseFirestore.getInstance()
        val restaurant = TenantPaths.restaurant(fs, restaurantId)
        // Order and table go in one batch, so both are written or neither. The flows change only
        // after awaitResult returns, so a failed write leaves local state untouched.
        fs.runBatch { b ->
            b.set(restaurant.collection("orders").document(order.id), order.toMap())
            b.set(restaurant.collection("tables").document(currentTable.id), updatedTable.toMap())
        }.awaitResult()
        publishOrderLocally(order, currentTable, updatedTable)
        // The notification is sent only after the batch has succeeded.
        notifyInBackground("notifyTableOrderCreated", mapOf("orderId" to order.id))
        return order
    }

    private fun publishOrderLocally(
        order: RestaurantOrder,
        table: RestaurantTable,
        updatedTable: RestaurantTable
    ) {
        // A repeated order id replaces the earlier entry instead of adding a duplicate.
        _orders.value = _orders.value.filterNot { it.id == order.id } + order
        _tables.value = _tables.value.map { if (it.id == table.id) updatedTable else it }
    }

}
