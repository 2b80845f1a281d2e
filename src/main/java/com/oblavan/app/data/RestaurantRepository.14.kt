package com.oblavan.app.data

import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Repositorio central del negocio.
 *
 * En modo DEMO funciona local y publica los cambios en StateFlows. En modo
 * PRODUCCIÓN usa Firestore y delega algunas mutaciones al backend.
 */
class RestaurantRepository {
    private val local = LocalStore(AppContextHolder.appContext)

    private val _deliveries = MutableStateFlow<List<DeliveryAssignment>>(emptyList())
    private val _cashRegister = MutableStateFlow(CashRegisterState())

    private var current: UserProfile? = null

    suspend fun updateDeliveryStatus(delivery: DeliveryAssignment, status: DeliveryStatus) {
        // Checks run against the cached copy so a stale caller object cannot skip a status step.
        // The argument is used only when the id is not cached.
        val persisted = _deliveries.value.firstOrNull { it.id == delivery.id } ?: delivery
        val user = current
        // A null current user fails here too, because its role is never DELIVERY.
        require(user?.role == UserRole.DELIVERY && persisted.assignedUid == user?.uid) { "Solo el Delivery asignado puede actualizar este pedido" }
        require(_cashRegister.value.isOpen()) { "El Administrador debe abrir Caja para iniciar o finalizar un Delivery" }
        val now = System.currentTimeMillis()
        val updated = when (status) {
            DeliveryStatus.EN_ROUTE -> {
                require(persisted.status == DeliveryStatus.ASSIGNED) { "Este pedido ya fue aceptado o finalizado" }
                // A courier may hold only one EN_ROUTE delivery at a time. The delivery being
                // accepted is excluded from the count.
                require(_deliveries.value.none { it.id != persisted.id && it.status == DeliveryStatus.EN_ROUTE }) { "Finaliza el recorrido activo antes de aceptar otro pedido" }
                persisted.copy(status = status, startedAt = now)
            }
            DeliveryStatus.DELIVERED -> {
                require(persisted.status == DeliveryStatus.EN_ROUTE) { "Primero acepta e inicia el recorrido" }
                persisted.copy(status = status, deliveredAt = now)
            }
            else -> error("Cambio de estado Delivery no permitido")
        }
        // Demo mode rewrites the whole stored list and returns before any remote call.
        if (AppConfig.demoMode) {
            val all = local.loadDeliveries().map { if (it.id == persisted.id) updated else it }
            local.saveDeliveries(all); publishDeliveryLocally(all); return
        }
        // WhatsApp deliveries change status through the backend. Other channels update the
        // document directly and then send a notification.
        if (persisted.salesChannel == SalesChannel.WHATSAPP_AI) {
            BackendApi.callOperational("updateWhatsappDeliveryStatus", mapOf("deliveryId" to persisted.id, "status" to status.name))
        } else {
            // Only the status and its own timestamp are sent, so the update leaves the other
            // document fields as they are.
            val fields = when (status) {
                DeliveryStatus.EN_ROUTE -> mapOf("status" to status.name, "startedAt" to updated.startedAt)
                DeliveryStatus.DELIVERED -> mapOf("status" to status.name, "deliveredAt" to updated.deliveredAt)
                else -> emptyMap<String, Any?>()
            }
            tenantCollection("deliveryAssignments").document(persisted.id).update(fields).awaitResult()
            notifyInBackground("notifyDeliveryStatus", mapOf("deliveryId" to persisted.id))
        }
        // Replaces the entry by id. The updated delivery moves to the end of the list.
        publishDeliveryLocally(_deliveries.value.filter { it.id != persisted.id } + updated)
    }

    private fun publishDeliveryLocally(deliveries: List<DeliveryAssignment>) {
        val user = current
        // Delivery users only ever see assignments where assignedUid equals their uid.
        _deliveries.value = if (user?.role == UserRole.DELIVERY) deliveries.filter { it.assignedUid == user?.uid } else deliveries
    }

    suspend fun assignDelivery(delivery: DeliveryAssignment) {
        val user = current
        require(user?.role == UserRole.ADMIN || user?.role == UserRole.STAFF) { "Solo Administrador o Mesero puede asignar Delivery" }
        require(_cashRegister.value.isOpen()) { "Abre Caja antes de asignar un Delivery" }
        require(delivery.assignedUid.isNotBlank()) { "Selecciona un usuario Delivery" }
        require(delivery.clientName.isNotBlank()) { "Ingresa el nombre del cliente" }
        require(delivery.items.isNotEmpty()) { "Agrega al menos un producto al Delivery" }
        require(delivery.paymentMethod in setOf(PaymentMethod.CASH, PaymentMethod.TRANSFER, PaymentMethod.CARD)) { "Selecciona la forma de pago del Delivery" }
        // Generated ids look like "d-<millis>-<first 6 UUID chars>", so two ids made in the same
        // millisecond still differ.
        val deliveryId = delivery.id.ifBlank { "d-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}" }
        // Without an orderId, the delivery id also serves as the operation id.
        val operationId = delivery.orderId.ifBlank { deliveryId }
        // Una asignación nueva empieza sin recorrido ni cierre registrados
        val stored = delivery.copy(
            id = deliveryId,
            orderId = operationId,
            courierLat = 0.0,
            courierLng = 0.0,
            status = DeliveryStatus.ASSIGNED,
            createdAt = System.currentTimeMillis(),
            startedAt = 0L,
            deliveredAt = 0L,
            distanceKm = 0.0,
            items = emptyList(),
            lastLocationAt = 0L,
            closureId = "",
            closedAt = 0L
        )
        if (AppConfig.demoMode) {
            val all = local.loadDeliveries() + stored
            local.saveDeliveries(all)
            _deliveries.value = all
            return
        }
        tenantCollection("deliveryAssignments").document(stored.id).set(stored.toMap()).awaitResult()
        notifyInBackground("notifyDeliveryAssigned", mapOf("deliveryId" to stored.id))
        _deliveries.value = _deliveries.value.filter { it.id != stored.id } + stored
    }

}
