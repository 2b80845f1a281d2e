package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository(
    private val local: LocalStore = LocalStore.getInstance(),
) {

    private val _tables = MutableStateFlow<List<RestaurantTable>>(emptyList())

    private val _orders = MutableStateFlow<List<RestaurantOrder>>(emptyList())

    private val _expenses = MutableStateFlow<List<BusinessExpense>>(emptyList())

    private val _deliveries = MutableStateFlow<List<DeliveryAssignment>>(emptyList())

    private val _cashRegister = MutableStateFlow(CashRegisterState())

    private val _closures = MutableStateFlow<List<DailyClosure>>(emptyList())

    private var restaurantId: String = ""

    // Publica el cierre (reemplazando uno con el mismo id, más reciente primero) y el estado resultante.
    private fun publishClosureLocally(
        closure: DailyClosure,
        orders: List<RestaurantOrder>,
        tables: List<RestaurantTable>,
        cashRegister: CashRegisterState,
        deliveries: List<DeliveryAssignment>,
        expenses: List<BusinessExpense>,
    ) {
        _closures.value = (_closures.value.filter { it.id != closure.id } + closure)
            .sortedByDescending { it.closedAt }
        _orders.value = orders
        _tables.value = tables
        _cashRegister.value = cashRegister
        _deliveries.value = deliveries
        _expenses.value = expenses
    }

    /**
     * Borra las ventas cobradas y los deliveries entregados (sin cierre) de la caja abierta.
     * Solo para Administrador y con la caja abierta.
     */
    suspend fun clearActiveSales(profile: UserProfile) {
        require(profile.role == UserRole.ADMIN) { "Solo Administrador puede vaciar ventas activas" }
        val cash = _cashRegister.value
        require(cash.isOpen) { "Abre Caja antes de vaciar las ventas activas" }
        val now = System.currentTimeMillis()
        // Clamping to 1 keeps records whose paidAt or deliveredAt is 0 out of the window, even
        // when openedAt is 0.
        val since = cash.openedAt.coerceAtLeast(1L)

        // Mesas abiertas con cobros parciales dentro de la caja actual.
        val partiallyPaid = _orders.value.filter { order ->
            order.status == OrderStatus.OPEN && order.payments.any { it.paidAt in since..now }
        }
        require(partiallyPaid.isEmpty()) {
            "No se puede vaciar mientras existan cobros parciales en mesas abiertas. Completa o anula esas mesas primero."
        }

        val activeDeliveryOrderIds = _deliveries.value
            .filter { it.status == DeliveryStatus.ASSIGNED || it.status == DeliveryStatus.EN_ROUTE }
            .map { it.orderId }
            .filter { !it.isBlank() }
            .toSet()
        // A paid order still out for delivery would be deleted with the sales, so the whole clear
        // is refused.
        val hasActiveDelivery = _orders.value.any {
            it.status == OrderStatus.PAID && it.paidAt in since..now && it.id in activeDeliveryOrderIds
        }
        require(!hasActiveDelivery) {
            "Finaliza o cancela el Delivery en curso antes de vaciar las ventas activas."
        }

        val paidOrders = _orders.value.filter {
            it.status == OrderStatus.PAID && it.paidAt in since..now
        }
        // Only deliveries not yet tied to a closure or accounted are removed; closed ones stay.
        val deliveredAssignments = _deliveries.value.filter {
            it.status == DeliveryStatus.DELIVERED &&
                it.deliveredAt in since..now &&
                it.cashClosureId.isBlank() &&
                it.accountedAt <= 0L
        }
        // With nothing to remove, no Firestore or local writes happen.
        if (paidOrders.isEmpty() && deliveredAssignments.isEmpty()) return

        val orderIds = paidOrders.map { it.id }.toSet()
        val deliveryIds = deliveredAssignments.map { it.id }.toSet()

        fun publishClearedSales(removedOrderIds: Set<String>, removedDeliveryIds: Set<String>) {
            _orders.value = _orders.value.filter { it.id !in removedOrderIds }
            _deliveries.value = _deliveries.value.filter { it.id !in removedDeliveryIds }
        }

        if (AppConfig.demoMode) {
            // In demo mode the flows are updated first, then persisted from their new values.
            publishClearedSales(orderIds, deliveryIds)
            local.saveOrders(_orders.value)
            local.saveDeliveries(_deliveries.value)
            return
        }

        val firestore = FirebaseFirestore.getInstance()
        val restaurantRef = TenantPaths.restaurant(firestore, restaurantId)
        val refs = paidOrders.map { restaurantRef.collection("orders").document(it.id) } +
            deliveredAssignments.map { restaurantRef.collection("deliveryAssignments").document(it.id) }
        // Lotes por debajo del límite de escrituras por batch de Firestore.
        for (chunk in refs.chunked(450)) {
            val batch = firestore.batch()
            for (ref in chunk) {
                batch.delete(ref)
            }
            // Each chunk commits on its own, so the deletes across chunks are not atomic.
            batch.commit().awaitResult()
        }
        // Local lists change only after every batch commits. If a later commit throws, earlier
        // chunks are already deleted in Firestore while the in-memory flows still show them.
        publishClearedSales(orderIds, deliveryIds)
    }

    fun publishOperationalOrder(order: RestaurantOrder) {
        // Upsert by id, keeping the list ordered oldest first by createdAt.
        _orders.value = (_orders.value.filter { it.id != order.id } + order)
            .sortedBy { it.createdAt }
        if (AppConfig.demoMode) {
            local.saveOrders(_orders.value)
        }
    }

}
