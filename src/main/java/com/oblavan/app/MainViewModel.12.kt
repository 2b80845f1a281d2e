package com.oblavan.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.TenantSession
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.UserProfile
import com.oblavan.app.service.EscPosPrinterManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repo: RestaurantRepository
    private lateinit var printer: EscPosPrinterManager
    private lateinit var tenantStore: TenantStore

    private val _session = MutableStateFlow<UserProfile?>(null)
    private val _tenant = MutableStateFlow(TenantSession())
    lateinit var restaurantProfile: StateFlow<RestaurantProfile>
        private set
    lateinit var printers: StateFlow<PrinterSettings>
        private set

    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)

    // Prefers a ready cashier printer, then falls back to a ready kitchen printer.
    private fun receiptPrinterDestination(): Pair<PrinterDeviceConfig, String>? {
        val settings = printers.value
        settings.enabledFor(PrinterTarget.CASHIER).firstOrNull(::isReceiptPrinterReady)?.let {
            return it to "Caja"
        }
        settings.enabledFor(PrinterTarget.KITCHEN).firstOrNull(::isReceiptPrinterReady)?.let {
            return it to "Cocina"
        }
        return null
    }

    private fun isReceiptPrinterReady(config: PrinterDeviceConfig): Boolean {
        if (!config.enabled) return false
        return when (config.protocol) {
            // Bluetooth and Wi-Fi need a non-blank address. USB counts as ready whenever it is
            // enabled.
            PrinterProtocol.BLUETOOTH, PrinterProtocol.WIFI -> config.address.isNotBlank()
            PrinterProtocol.USB -> true
        }
    }

    /**
     * The default is read when the call is made, so it is the last receipt at that moment.
     */
    fun reprintReceipt(order: RestaurantOrder? = _lastReceipt.value) = launchAction {
        require(activePlan().printingEnabled) {
            "La impresión de comprobantes está disponible en los planes mensuales"
        }
        // With no order given, falls back to the PAID order with the latest paidAt, and fails if
        // none exists.
        val paidOrder = order
            ?: repo.orders.value
                .filter { it.status == OrderStatus.PAID }
                .maxByOrNull { it.paidAt }
            ?: error("Todavía no hay un comprobante cobrado para reimprimir")
        // Only the label is used here; the chosen config is dropped, and printReceipt receives the
        // whole printer settings.
        val (_, destination) = receiptPrinterDestination()
            ?: error("Selecciona y habilita una impresora de Caja o Cocina antes de reimprimir")
        printer.printReceipt(paidOrder, restaurantProfile.value, printers.value)
        // Set only after printReceipt returns, so a print that throws leaves the previous receipt
        // in place.
        _lastReceipt.value = paidOrder
        "Comprobante #${paidOrder.id.takeLast(8)} reimpreso en $destination"
    }

    fun saveRestaurantProfile(
        name: String,
        address: String,
        phone: String,
        logo: Uri?,
        onDone: (() -> Unit)? = null,
        ownerName: String = restaurantProfile.value.ownerName,
        ownerTaxId: String = restaurantProfile.value.ownerTaxId,
        countryCode: String = restaurantProfile.value.countryCode,
    ) = launchAction {
        // Read before saving so the first save that completes the profile can be told apart from
        // later edits.
        val wasConfigured = restaurantProfile.value.isComplete
        val profile = repo.saveRestaurantProfile(
            name,
            address,
            phone,
            logo,
            ownerName,
            ownerTaxId,
            countryCode,
        )
        // Re-read after saving so the tenant state reflects the new profile.
        _tenant.value = tenantStore.current()
        // Starting the repository and backup happen only on the incomplete-to-complete transition,
        // not on every later edit.
        if (!wasConfigured && profile.isComplete) {
            if (!AppConfig.demoMode) {
                // Throws if there is no signed-in session.
                val user = requireNotNull(_session.value)
                repo.start(user)
                // A failed device token registration does not fail the profile save.
                runCatching { repo.registerDeviceToken(user.uid) }
            }
            queueDriveDataBackup()
        }
        onDone?.invoke()
        if (wasConfigured) "Datos del restaurante actualizados" else "Restaurante configurado correctamente"
    }

    fun addNote(type: String, subject: String, status: String, quantity: Int, comment: String, onDone: ((AdminNote) -> Unit)? = null) = launchAction {
        val user = requireNotNull(_session.value)
        val note = repo.addNote(
            AdminNote(
                type = type,
                subject = subject,
                status = status,
                quantity = quantity,
                comment = comment,
                createdByUid = user.uid,
                createdByName = user.displayName,
                createdByRole = user.role.name,
            ),
        )
        onDone?.invoke(note)
        "Nota enviada al Administrador"
    }

    fun addExpense(type: String, quantity: Int, unitValue: Double, observation: String, onDone: (() -> Unit)? = null) = launchAction {
        val expense = repo.addExpense(type, quantity, unitValue, observation)
        onDone?.invoke()
        "Gasto registrado por ${"%.2f".format(expense.total)}"
    }

    fun deleteExpenses(ids: Set<String>) = launchAction {
        repo.deleteExpenses(ids)
        "${ids.size} gasto(s) eliminado(s)"
    }
}
