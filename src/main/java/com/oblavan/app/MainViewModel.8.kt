package com.oblavan.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.BackendApi
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SettingsStore
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.UserProfile
import com.oblavan.app.service.EscPosPrinterManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = AuthRepository(application)
    private val repo = RestaurantRepository()
    private val settingsStore = SettingsStore(application)
    private val printer = EscPosPrinterManager()

    private val _session = MutableStateFlow<UserProfile?>(null)
    private val restaurantProfile: StateFlow<RestaurantProfile> = repo.restaurantProfile
    private val _message = MutableStateFlow<String?>(null)
    private val _adminAccessSetupRequired = MutableStateFlow(false)
    /**
     * A new id is made each time this ViewModel is created, so print claims are tied to this
     * instance, not to the phone.
     */
    private val whatsappPrinterDeviceId = "android-${System.currentTimeMillis()}"

fun cancelReservation(order: RestaurantOrder, onDone: (() -> Unit)? = null) = launchAction {
        if (!whatsappAiEnabled.value) throw IllegalArgumentException("Reservaciones está disponible únicamente en Premium")
        BackendApi.callOperational("cancelReservation", mapOf("orderId" to order.id))
        onDone?.invoke()
        "Reservación cancelada"
    }


    fun completeWhatsappPickupOrder(order: RestaurantOrder) = launchAction { completeWhatsappPickupOrderAction(order) }

    fun markWhatsappDeliveryReady(order: RestaurantOrder) = launchAction { markWhatsappDeliveryReadyAction(order) }

    fun assignWhatsappDelivery(order: RestaurantOrder) = launchAction { assignWhatsappDeliveryAction(order) }

    fun cancelWhatsappOrder(order: RestaurantOrder) = launchAction { cancelWhatsappOrderAction(order) }

    fun retryWhatsappPrint(order: RestaurantOrder) = launchAction {
retryWhatsappPrintAction(order)
    }


    private suspend fun processWhatsappPrint(order: RestaurantOrder, settings: PrinterSettings) {
// Only the device whose claim comes back with claimed == true prints, so an order is never printed
// here unless the backend hands it to this device id. A null or missing flag counts as not
// claimed.
@Suppress("UNCHECKED_CAST") val claim = BackendApi.callOperational("claimWhatsappPrint", mapOf("orderId" to order.id, "deviceId" to whatsappPrinterDeviceId)) as Map<String, Any?>
        if (claim["claimed"] != true) return
        // Print failures are caught so the outcome can still be reported to the backend.
        val kitchenResult = runCatching { printer.printOrder(order, PrinterTarget.KITCHEN, settings, restaurantProfile.value) }
        val kitchenPrinted = kitchenResult.isSuccess
        // With no cashier printer enabled, the cashier step counts as done, so no Caja warning
        // appears.
        val cashierPrinted = if (settings.enabledFor(PrinterTarget.CASHIER).isEmpty()) true else runCatching { printer.printOrder(order, PrinterTarget.CASHIER, settings, restaurantProfile.value) }.isSuccess
        // Report the print result to the backend, up to three attempts
        var confirmed = false
        repeat(3) { attempt ->
            if (!confirmed) {
                // Only the kitchen result is sent as success. A cashier failure shows a message
                // but is not reported.
                confirmed = runCatching { BackendApi.callOperational("completeWhatsappPrint", mapOf("orderId" to order.id, "deviceId" to whatsappPrinterDeviceId, "success" to kitchenPrinted)) }.isSuccess
                // Waits only between attempts, at most 2 × 600 ms in all.
                if (!confirmed && attempt < 2) delay(600L)
            }
        }
        when {
            !confirmed -> _message.value = "La comanda fue procesada, pero no se pudo confirmar su estado. Revisa Cocina antes de reintentar."
            !kitchenPrinted -> _message.value = "Pedido WhatsApp recibido, pero no se pudo imprimir. Revisa la impresora de Cocina."
            !cashierPrinted -> _message.value = "La comanda salió en Cocina, pero no se pudo imprimir el aviso en Caja."
        }
    }

    fun setDark(value: Boolean) {
viewModelScope.launch { settingsStore.setDarkMode(value) }
}

    fun customizeAdminAccess(username: String, password: String) = launchAction {
        val session = _session.value ?: throw IllegalArgumentException("Required value was null.")
        val updated = auth.customizeLocalAdminAccess(session, username, password)
        _session.value = updated
        repo.start(updated)
        _adminAccessSetupRequired.value = false
        "Acceso Administrador actualizado"
    }

}
