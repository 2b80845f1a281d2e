package com.oblavan.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SriBillingRepository
import com.oblavan.app.model.CheckoutAction
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SriBillingConfiguration
import com.oblavan.app.model.SriConfigurationStatus
import com.oblavan.app.model.SriInvoiceStatus
import com.oblavan.app.model.remainingItems
import com.oblavan.app.util.ReportGenerator
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withTimeout

/** Wake-word state: idle listening, command capture or result capture. */
enum class VoiceWakeUiState { IDLE, COMMAND, RESULT }

/** Kind of chat line shown in the waiter chat panel. */
enum class VoiceChatKind { USER, ASSISTANT, CONFIRMATION }

/** One line in the waiter chat panel. For CONFIRMATION lines, pendingDraftIds lists
 *  the drafts this prompt refers to. */
data class VoiceChatMessage(
    val id: String,
    val kind: VoiceChatKind,
    val text: String,
    val pendingDraftIds: List<String> = emptyList()
)

/** Toast shown after a voice action (success or failure). */
data class VoiceToast(val id: String, val message: String, val isError: Boolean)

/** A voice draft awaiting the waiter's confirmation. */
private data class VoiceDraft(
    val id: String,
    val table: RestaurantTable,
    val inputLabel: String,
    val rawAudioBase64: String,
    val audioFileName: String,
    val preferredStationType: String,
    val createdAt: Long
)

/**
 * A canned voice reply; printTicket marks whether choosing it should also print.
 */
data class VoiceQuickResponse(val id: String, val label: String, val text: String, val printTicket: Boolean)

/**
 * Keeps the order as it was before a change so the change can be reverted.
 */
data class OrderUndo(val orderId: String, val message: String, val previous: RestaurantOrder)

class MainViewModel(
    application: Application,
    private val repo: RestaurantRepository,
    private val reports: ReportGenerator,
    private val sriBilling: SriBillingRepository
) : AndroidViewModel(application) {
    companion object {
        const val ADMIN_PIN = "<admin-pin>"

        /** Installer password. */
        const val INSTALLER_PIN = "<installer-pin>"

        /**
         * Each pair is a display label followed by its table type key.
         */
        val TABLE_TYPES = listOf(
            "Mesa cuadrada" to "square",
            "Mesa redonda" to "circle",
            "Barra" to "bar",
            "Mostrador" to "counter",
            "Isla" to "island",
            "VIP" to "vip",
            "Terraza" to "terrace",
            "Evento" to "event"
        )
    }

    private val _screen = MutableStateFlow("hub")
    val screen = _screen.asStateFlow()
    private val _selectedTableId = MutableStateFlow<String?>(null)
    val selectedTableId = _selectedTableId.asStateFlow()
    private val _pendingOrderLines = MutableStateFlow<List<OrderLine>>(emptyList())
    val pendingOrderLines = _pendingOrderLines.asStateFlow()

    /**
     * Eagerly starts collecting when the view model is created and keeps going for the life of
     * viewModelScope. That way .value is current even when no screen is observing.
     */
    val tables = repo.tables.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val menu = repo.menu.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val orders = repo.orders.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val transactions = repo.transactions.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val reservations = repo.reservations.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val waitlist = repo.waitlist.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Local cloud-queue count. */
    val pendingCloudCount = repo.pendingCloudCount
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val cashRegisterSessions = repo.cashRegisterSessions.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val tableCommands = repo.tableCommands.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val auditLogs = repo.auditLogs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val menuCategories = repo.menuCategories.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val stations = repo.stations.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val printers = repo.printers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val printJobs = repo.printJobs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val staff = repo.staff.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val accessPin = repo.accessPin.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /** Repository plans mapped to plan definitions. */
    val plans = repo.plans.map { rows -> rows.map { it.toPlanDefinition() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val planSubscriptions = repo.planSubscriptions.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val autoLock = repo.autoLock.stateIn(viewModelScope, SharingStarted.Eagerly, AutoLockSettings())
    val appPreferences = repo.appPreferences.stateIn(viewModelScope, SharingStarted.Eagerly, AppPreferences())
    val customers = repo.customers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val restaurantProfile = repo.restaurantProfile.stateIn(viewModelScope, SharingStarted.Eagerly, RestaurantProfile())
    val sriInvoicingEnabled = repo.sriInvoicingEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /** Archived SRI electronic credential. */
    val sriCredential = repo.sriCredential.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val billingPlanId = repo.billingPlanId.stateIn(viewModelScope, SharingStarted.Eagerly, "none")
    val billingStatus = repo.billingStatus.stateIn(viewModelScope, SharingStarted.Eagerly, "active")
    val sriBillingConfiguration = repo.sriBillingConfiguration.stateIn(viewModelScope, SharingStarted.Eagerly, SriBillingConfiguration())
    val sriInvoices = repo.sriInvoices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val errorLogs = repo.errorLogs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)
    val lastReceipt = _lastReceipt.asStateFlow()
    private val _lastPdf = MutableStateFlow<Uri?>(null)
    val lastPdf = _lastPdf.asStateFlow()
    private val _editingOrderId = MutableStateFlow<String?>(null)
    val editingOrderId = _editingOrderId.asStateFlow()
    private val _mapEditorItems = MutableStateFlow(repo.initialMapItems())
    val mapEditorItems = _mapEditorItems.asStateFlow()
    /** Staged furniture layout moves (itemId → draft x/y). */
    private val _furnitureMoveDraft = MutableStateFlow<Map<String, Pair<Float, Float>>>(emptyMap())
    val furnitureMoveDraft = _furnitureMoveDraft.asStateFlow()
    private val _mapAddType = MutableStateFlow<String?>(null)
    val mapAddType = _mapAddType.asStateFlow()
    private val _mapAddCapacity = MutableStateFlow("4")
    val mapAddCapacity = _mapAddCapacity.asStateFlow()
    private val _orderNotice = MutableStateFlow("")
    val orderNotice = _orderNotice.asStateFlow()
    /** Transient confirmation of a voice action (success or failure). */
    private val _voiceToast = MutableStateFlow<VoiceToast?>(null)
    val voiceToast = _voiceToast.asStateFlow()
    private var voiceToastId = 0
    /** Discrete wake-word state (idle / command capture / result capture) for the overlay. */
    private val _voiceWakeUi = MutableStateFlow(VoiceWakeUiState.IDLE)
    val voiceWakeUi = _voiceWakeUi.asStateFlow()
    /** Pending permission prompt and the callback that receives the user's answer. */
    private val _micPermissionPromptId = MutableStateFlow(0)
    val micPermissionPromptId = _micPermissionPromptId.asStateFlow()
    private var micPermissionCallbackId: Int? = null
    private val _micPermissionCallback = MutableStateFlow<((Boolean) -> Unit)?>(null)
    val micPermissionCallback = _micPermissionCallback.asStateFlow()
    private val _pendingChatMessages = MutableStateFlow<List<VoiceChatMessage>>(emptyList())
    val pendingChatMessages = _pendingChatMessages.asStateFlow()
    private val _pendingVoiceDrafts = MutableStateFlow<List<VoiceDraft>>(emptyList())
    private var voiceDraftCounter = 0
    /** Trigger for a ticket reprint from the receipt card. */
    private val _reprintRequest = MutableStateFlow(0)
    val reprintRequest = _reprintRequest.asStateFlow()
    private var manualCloseTarget: RestaurantTable? = null
    private var orderUndo: OrderUndo? = null
    /** Generation counter used to discard stale chat replies. */
    private var chatReplyGeneration = 0

    /**
     * Charges the table's open order, fully or for selectedItems only, and reports the outcome as
     * the message returned from the action. The SRI checks run before repo.markPaid, so a rejected
     * charge records nothing.
     */
    fun markPaid(
        table: RestaurantTable,
        method: PaymentMethod,
        customer: RestaurantCustomer? = null,
        amountReceived: Double = 0.0,
        action: CheckoutAction = CheckoutAction.CHARGE_ONLY,
        selectedItems: List<OrderLine>? = null,
        onDone: (() -> Unit)? = null
    ) {
        launchAction {
            // Lines are matched by product id, or by normalized name when the id is blank.
            fun key(line: OrderLine): String =
                if (line.productId.isBlank()) line.name.trim().lowercase(Locale.ROOT) else line.productId

            // Prefers the order the table points at, but only while it is still OPEN. Otherwise it
            // falls back to the newest open order for the table, and fails if there is none.
            val order = repo.orders.value.firstOrNull {
                it.id == table.openOrderId && it.status == OrderStatus.OPEN
            } ?: repo.orders.value
                .filter { it.tableId == table.id && it.status == OrderStatus.OPEN }
                .maxByOrNull { it.createdAt }
            ?: error("No existe un pedido abierto para la Mesa ${table.number}")

            val remaining = order.remainingItems()
            // A null selection means everything still owed. Quantities are summed per key, so
            // lines split by the UI still count as one product. For example, " Cafe" x1 and "cafe"
            // x1 with blank ids both map to "cafe", giving 2.
            val selectedQty = (selectedItems ?: remaining)
                .groupBy { key(it) }
                .mapValues { (_, lines) -> lines.sumOf { it.qty } }
            // True only when every remaining line's quantity is covered by the summed selection
            // for its key. An empty remaining list also yields true.
            val settlesWholeOrder = remaining.all { (selectedQty[key(it)] ?: 0) >= it.qty }
            val sriReady = sriInvoicingEnabled.value &&
                sriBillingConfiguration.value.productionEnabled &&
                sriBillingConfiguration.value.status == SriConfigurationStatus.ACTIVE
            // The identified-customer rule for totals over 50 applies only to a charge that closes
            // the order while SRI invoicing is fully active. Partial payments are never blocked by
            // it.
            if (settlesWholeOrder && sriReady && order.total > 50.0 && customer == null) {
                throw IllegalArgumentException(
                    "Para facturar m\u00e1s de \$50 el SRI exige seleccionar un cliente con identificaci\u00f3n"
                )
            }

            val paid = repo.markPaid(table, method, customer, amountReceived, selectedItems, false)
            // Runs only once repo.markPaid has returned, for partial and full payments alike.
            onDone?.invoke()
            // A partial payment returns early, so the receipt, PDF, printing and invoicing are all
            // skipped. Amounts use Locale.US so the decimal separator is always a dot: a last
            // payment of 12.5 shows as "$12.50".
            if (paid.status != OrderStatus.PAID) {
                val paidNow = "\$" + String.format(Locale.US, "%.2f", paid.payments.last().total)
                val balance = "\$" + String.format(Locale.US, "%.2f", paid.remainingItems().sumOf { it.subtotal })
                return@launchAction "Pago parcial registrado por $paidNow. Saldo de la Mesa ${paid.tableNumber}: $balance"
            }

            // Only fully paid orders become the last receipt; partial payments leave the previous
            // one in place.
            _lastReceipt.value = paid
            val receiptMessage = when (action) {
                CheckoutAction.CHARGE_ONLY -> "Cobro registrado y mesa liberada"
                CheckoutAction.DOWNLOAD_TICKET -> {
                    _lastPdf.value = reports.receiptPdf(paid, restaurantProfile.value)
                    "Cobro registrado. Ticket descargado; abriendo el PDF"
                }
                CheckoutAction.CHARGE_AND_PRINT -> {
                    val destination = receiptPrinterDestination()
                    if (!activePlan().printingEnabled) {
                        "Cobro registrado y mesa liberada. La impresi\u00f3n requiere un plan habilitado."
                    } else if (destination == null) {
                        "Cobro registrado y mesa liberada. Selecciona y habilita una impresora de Caja o Cocina para imprimir."
                    } else {
                        runCatching {
                            // Printing is capped at 15 s. The timeout or any print error is caught
                            // by runCatching and turned into a reprint hint, while the charge
                            // stays recorded.
                            withTimeout(15000L) { printReceipt(paid) }
                        }.fold(
                            onSuccess = { "Cobro registrado, mesa liberada y comprobante impreso en ${destination.second}" },
                            onFailure = { "Cobro registrado y mesa liberada. No se pudo imprimir. Revisa la impresora y pulsa Reimprimir." }
                        )
                    }
                }
            }

            // An invoice is attempted only when the SRI toggle, production mode and an ACTIVE
            // configuration all hold, and never in demo mode.
            if (!sriReady || AppConfig.demoMode) return@launchAction receiptMessage

            // The sale is already paid at this point. An invoicing failure or an unreachable SRI
            // only changes the message and never rolls back the payment.
            val invoiceMessage = runCatching { sriBilling.issueInvoice(paid.id) }.fold(
                onSuccess = { record ->
                    when (record.status) {
                        SriInvoiceStatus.AUTHORIZED -> "Factura SRI ${record.invoiceNumber} autorizada."
                        /**
                         * Both states mean the invoice reached the SRI but has no authorization
                         * yet.
                         */
                        SriInvoiceStatus.SIGNED, SriInvoiceStatus.RECEIVED ->
                            "Factura enviada al SRI y pendiente de autorizaci\u00f3n."
                        SriInvoiceStatus.NOT_AUTHORIZED, SriInvoiceStatus.ERROR ->
                            "La venta qued\u00f3 cobrada, pero la factura SRI necesita reintento desde Ajustes."
                    }
                },
                onFailure = { "La venta qued\u00f3 cobrada, pero no se pudo contactar al SRI. Reintenta desde Ajustes." }
            )
            "$receiptMessage. $invoiceMessage"
        }
    }

}
