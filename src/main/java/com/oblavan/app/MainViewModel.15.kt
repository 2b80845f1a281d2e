package com.oblavan.app

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SubscriptionRepository
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.service.DeliveryLocationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = RestaurantRepository()
    private val subscriptions = SubscriptionRepository()
    private val _session = MutableStateFlow<UserProfile?>(null)
    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)

    fun resumeDeliveryTracking(delivery: DeliveryAssignment) = launchAction {
        // This throws when no session is signed in.
        val profile = requireNotNull(_session.value)
        require(profile.role == UserRole.DELIVERY && delivery.assignedUid == profile.uid) {
            "Este pedido no está asignado a tu cuenta"
        }
        // Tracking can only resume for a delivery that is already en route.
        require(delivery.status == DeliveryStatus.EN_ROUTE) { "El pedido no tiene un recorrido activo" }
        startDeliveryTracking(delivery.id)
        "GPS reactivado para el recorrido"
    }
    fun completeDelivery(delivery: DeliveryAssignment) = launchAction {
        repo.updateDeliveryStatus(delivery, DeliveryStatus.DELIVERED)
        // The location service stops only after the status update succeeds. If the update throws,
        // tracking keeps running.
        getApplication<Application>().stopService(Intent(getApplication<Application>(), DeliveryLocationService::class.java))
        "Pedido finalizado"
    }
    fun saveDelivery(delivery: DeliveryAssignment) = launchAction {
        require(activePlan().deliveryEnabled) { "Delivery y GPS están disponibles desde el plan Intermedio" }
        repo.assignDelivery(delivery)
        "Delivery asignado"
    }
    fun saveCustomer(customer: RestaurantCustomer, onDone: (() -> Unit)? = null) = launchAction {
        require(activePlan().customerManagementEnabled) { "La agenda de clientes está disponible en los planes mensuales" }
        repo.saveCustomer(customer)
        // The callback runs only after the customer is saved.
        onDone?.invoke()
        "Cliente guardado"
    }
    fun deleteCustomer(customer: RestaurantCustomer) = launchAction {
        require(activePlan().customerManagementEnabled) { "La agenda de clientes está disponible en los planes mensuales" }
        repo.deleteCustomer(customer)
        "Cliente eliminado"
    }
    fun createPedidosYaSale(
        lines: List<OrderLine>,
        customer: RestaurantCustomer?,
        notes: String,
        printerTarget: PrinterTarget,
        onDone: (() -> Unit)? = null
    ) = launchAction {
        require(activePlan().pedidosYaEnabled) { "Pedidos Ya está disponible desde el plan Intermedio" }
        // Any printer target other than these three is rejected before the sale is created.
        require(printerTarget in setOf(PrinterTarget.KITCHEN, PrinterTarget.CASHIER, PrinterTarget.NONE)) {
            "Selecciona Cocina, Caja o No imprimir"
        }
        // Choosing not to print skips the printing plan check.
        require(printerTarget == PrinterTarget.NONE || activePlan().printingEnabled) { "La impresión requiere un plan habilitado" }
        val order = repo.createPedidosYaSale(lines, customer, notes)
        _lastReceipt.value = order
        // The callback runs before printing, so the caller does not wait on the printer.
        onDone?.invoke()
        val printRequired = printerTarget != PrinterTarget.NONE
        // A failed or timed-out print does not undo the sale; it only changes the message.
        val printFailed = if (printRequired) {
            // The print is capped at 12,000 ms (12 seconds). Any exception, including the timeout,
            // only sets printFailed, because the order is already saved and shown as the last
            // receipt.
            runCatching { withTimeout(12_000) { printResult(order, printerTarget) } }.isFailure
        } else false
        // This pads the ticket number to at least two digits, so 7 becomes "07" and 123 stays
        // "123".
        val ticket = order.channelSequence.toString().padStart(2, '0')
        when {
            printFailed -> "PEDIDO $ticket registrado. No se pudo imprimir; la venta no se perdió."
            !printRequired -> "PEDIDO $ticket registrado sin impresión por %.2f".format(order.total)
            else -> "PEDIDO $ticket registrado e impreso por %.2f".format(order.total)
        }
    }
    fun saveSubscriptionPlan(plan: PlanDefinition) = launchAction { subscriptions.savePlan(plan); "Plan ${plan.displayName} actualizado" }
}
