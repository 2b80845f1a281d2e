package com.oblavan.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.UserProfile
import com.oblavan.app.service.EscPosPrinterManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = AuthRepository(application, BuildConfig.WEB_CLIENT_ID)
    private val repo = RestaurantRepository(application)
    private val printer = EscPosPrinterManager(application)

    private val _session = MutableStateFlow<UserProfile?>(null)
    private val _discoveredPrinters = MutableStateFlow<List<DiscoveredPrinter>>(emptyList())

    fun closeCash(printTotals: Boolean, onDone: ((DailyClosure) -> Unit)? = null) = launchAction {
        require(activePlan().extendedReportsEnabled) { "El cierre de caja está disponible en los planes mensuales" }
        // The closure is saved before any printing check, so every early return below still
        // reports the cash as closed.
        val closure = repo.closeCash(requireNotNull(_session.value))
        onDone?.invoke(closure)
        // The backup is queued whether or not totals are printed.
        queueDriveDataBackup()
        if (!printTotals) return@launchAction "Caja cerrada correctamente."
        if (!activePlan().printingEnabled) return@launchAction "Caja cerrada. La impresión del cierre requiere un plan habilitado."
        val destination = receiptPrinterDestination()
            ?: return@launchAction "Caja cerrada. Selecciona y habilita una impresora de Caja o Cocina para imprimir el cierre."
        // Snapshot the current settings before printing in the background.
        val settings = printers.value
        val profile = restaurantProfile.value
        // Printing runs in its own coroutine, so the success message returns without waiting for
        // the printer.
        viewModelScope.launch { printer.printClosure(closure, profile, settings, destination) }
        "Caja cerrada correctamente. Imprimiendo el cierre en ${destination.second}."
    }

    fun clearActiveSales(onDone: (() -> Unit)? = null) = launchAction {
        require(activePlan().extendedReportsEnabled) { "La gestión de caja está disponible en los planes mensuales" }
        repo.clearActiveSales(requireNotNull(_session.value))
        onDone?.invoke()
        "Ventas activas vaciadas correctamente. Los cierres históricos permanecen intactos."
    }

    fun reprintCashClosure(closure: DailyClosure) = launchAction {
        require(activePlan().printingEnabled) { "La impresión del cierre requiere un plan habilitado" }
        // The destination is only checked and named in the message here. reprintClosure receives
        // the full printer settings instead.
        val destination = receiptPrinterDestination()
            ?: error("Selecciona y habilita una impresora de Caja o Cocina para imprimir el cierre")
        // Gives up after 20 seconds rather than waiting on an unresponsive printer.
        withTimeout(20_000) {
            printer.reprintClosure(closure, restaurantProfile.value, printers.value)
        }
        "Cierre de Caja reimpreso en ${destination.second}"
    }

    fun savePrinters(settings: PrinterSettings) = launchAction {
        require(activePlan().printingEnabled) { "Las impresoras se habilitan con un plan mensual" }
        // At most 3 additional printers and 5 devices overall.
        require(settings.additional.size <= 3 && settings.allDevices().size <= 5) {
            "Puedes configurar máximo 5 impresoras"
        }
        // Only enabled Wi-Fi printers need the Wi-Fi plan. Disabled ones can be stored on any
        // printing plan.
        if (settings.allDevices().any { it.enabled && it.protocol == PrinterProtocol.WIFI }) {
            require(activePlan().wifiPrintingEnabled) { "La impresión Wi‑Fi está disponible desde el plan Intermedio" }
        }
        repo.savePrinters(settings)
        "Impresoras guardadas"
    }

    fun testPrinter(config: PrinterDeviceConfig) = launchAction {
        require(activePlan().printingEnabled) { "Las impresoras se habilitan con un plan mensual" }
        printer.printTest(config, restaurantProfile.value)
        "Ticket de prueba enviado"
    }

    fun discoverPrinters() = launchAction {
        require(activePlan().printingEnabled) { "Bluetooth y Wi‑Fi se habilitan con un plan mensual" }
        // Each scan replaces the previous list instead of merging with it.
        _discoveredPrinters.value = printer.discoverPrinters()
        "${_discoveredPrinters.value.size} impresora(s) encontrada(s)"
    }

    fun pairPrinter(device: DiscoveredPrinter) = launchAction { printer.pairDevice(device) }

    fun uploadPhoto(uri: Uri) = launchAction {
        val current = requireNotNull(_session.value)
        val url = auth.uploadProfilePhoto(current, uri)
        // Keeps the session in step with the uploaded photo without reloading the profile.
        _session.value = current.copy(photoUrl = url)
        "Foto actualizada"
    }

    fun acceptDelivery(delivery: DeliveryAssignment) = launchAction {
        // Tracking starts only after the status update succeeds, because a throw there ends the
        // action.
        repo.updateDeliveryStatus(delivery, DeliveryStatus.EN_ROUTE)
        startDeliveryTracking(delivery.id)
        "Pedido aceptado. Recorrido GPS en tiempo real activo"
    }
}
