package com.oblavan.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SessionPreferences
import com.oblavan.app.data.TeamChatReadStore
import com.oblavan.app.data.TenantSession
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.KitchenStatus
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderChannel
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.PlatformActivityEvent
import com.oblavan.app.model.PlatformUserAccount
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.RestaurantAccount
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SriBillingConfiguration
import com.oblavan.app.model.SriInvoiceRecord
import com.oblavan.app.model.SubscriptionFeature
import com.oblavan.app.model.SubscriptionPayment
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.TeamChatMessage
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppAiConfiguration
import com.oblavan.app.model.WhatsAppOrderDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val auth = AuthRepository(application)
    private val repo = RestaurantRepository(application)
    private val chatReadStore = TeamChatReadStore(application)

    private val _session = MutableStateFlow<UserProfile?>(null)
    val session: StateFlow<UserProfile?> = _session

    private val _tenant = MutableStateFlow<TenantSession?>(null)
    val tenant: StateFlow<TenantSession?> = _tenant
    val menu: StateFlow<List<MenuProduct>> = repo.menu(_tenant)
    val tables: StateFlow<List<RestaurantTable>> = repo.tables(_tenant)
    val orders: StateFlow<List<RestaurantOrder>> = repo.orders(_tenant)
    val notes: StateFlow<List<AdminNote>> = repo.notes(_tenant)
    val expenses: StateFlow<List<BusinessExpense>> = repo.expenses(_tenant)
    val requests: StateFlow<List<AccountRequest>> = repo.requests(_tenant)
    val deliveries: StateFlow<List<DeliveryAssignment>> = repo.deliveries(_tenant)
    val users: StateFlow<List<UserProfile>> = repo.users(_tenant)
    val restaurantProfile: StateFlow<RestaurantProfile?> = repo.restaurantProfile(_tenant)
    /**
     * True only when the profile has both latitude and longitude set (neither is NaN); the value
     * stays null until a profile arrives, and a missing profile also maps to null.
     */
    val restaurantCountryIsEcuador: StateFlow<Boolean?> =
        repo.restaurantProfile(_tenant)
            .map { profile -> profile?.let { !it.latitude.isNaN() && !it.longitude.isNaN() } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val printers: StateFlow<PrinterSettings> = repo.printerSettings(_tenant)
    val cashRegister: StateFlow<CashRegisterState> = repo.cashRegisterState(_tenant)
    val closures: StateFlow<List<DailyClosure>> = repo.dailyClosures(_tenant)
    val customers: StateFlow<List<RestaurantCustomer>> = repo.customers(_tenant)
    val chatMessages: StateFlow<List<TeamChatMessage>> = repo.teamChatMessages(_tenant)
    private val _chatSending = MutableStateFlow(false)
    val chatSending: StateFlow<Boolean> = _chatSending
    val menuAiBusy: StateFlow<Boolean> = repo.aiBusy
    val menuAiDraft: StateFlow<List<MenuProduct>> = repo.aiDraft
    val menuPhotoBusy: StateFlow<String?> = repo.menuPhotoBusy
    val whatsappScreenshotBusy: StateFlow<Boolean> = repo.whatsappScreenshotBusy
    val whatsappOrderDraft: StateFlow<WhatsAppOrderDraft?> = repo.whatsappOrderDraft

    val subscriptionPlans: StateFlow<List<PlanDefinition>> = repo.subscriptionPlans
    val restaurantAccounts: StateFlow<List<RestaurantAccount>> = repo.restaurantAccounts
    val subscriptionPayments: StateFlow<List<SubscriptionPayment>> = repo.subscriptionPayments
    val platformEvents: StateFlow<List<PlatformActivityEvent>> = repo.platformEvents
    val platformUsers: StateFlow<List<PlatformUserAccount>> = repo.platformUsers
    val currentLicense: StateFlow<RestaurantLicense?> = repo.license(_tenant)
    val sriBillingConfiguration: StateFlow<SriBillingConfiguration?> = repo.sriBillingConfiguration(_tenant)
    val sriInvoices: StateFlow<List<SriInvoiceRecord>> = repo.sriInvoices(_tenant)
    val whatsappAiConfiguration: StateFlow<WhatsAppAiConfiguration> = repo.whatsappAiConfiguration(_tenant)
    val darkMode: StateFlow<Boolean> = SessionPreferences(application).darkMode
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    val googlePlayPrices: StateFlow<Map<SubscriptionPlan, String>> = repo.googlePlayPrices
    val googlePlayBillingReady: StateFlow<Boolean> = repo.googlePlayBillingReady
    private val _lastPdf = MutableStateFlow<Uri?>(null)
    val lastPdf: StateFlow<Uri?> = _lastPdf
    val lastReceipt: StateFlow<RestaurantOrder?> = repo.lastReceipt
    /**
     * Starts as false until the stored preference is read.
     */
    val driveAuthorizationRequested: StateFlow<Boolean> = SessionPreferences(application)
        .driveAuthorizationRequested
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val driveLinked: StateFlow<Boolean> = SessionPreferences(application)
        .driveLinked
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val adminAccessSetupRequired: StateFlow<Boolean> = auth.adminAccessSetupRequired
    val superAdminPasswordChangeRequired: StateFlow<Boolean> = auth.superAdminPasswordChangeRequired
    val superAdminBiometricRequired: StateFlow<Boolean> = auth.superAdminBiometricRequired
    val pendingAdminVerificationRole: StateFlow<UserRole?> = auth.pendingAdminVerificationRole
    private val _registrationRestaurantCode = MutableStateFlow("")
    val registrationRestaurantCode: StateFlow<String> = _registrationRestaurantCode

    private val _registrationStep = MutableStateFlow(1)
    val registrationStep: StateFlow<Int> = _registrationStep

    private val _discoveredPrinters = MutableStateFlow<List<DiscoveredPrinter>>(emptyList())
    val discoveredPrinters: StateFlow<List<DiscoveredPrinter>> = _discoveredPrinters

    /**
     * Requires an ADMIN user, a loaded tenant that is not suspended (a null tenant gives false),
     * and a blank or missing business document, manager phone and manager name. When the location
     * flag is false or null, those checks decide alone; when it is true, the invoice name must
     * also be blank and electronic invoicing off. For example, an admin with an empty profile and
     * invoicing enabled on an Ecuador-flagged restaurant is not sent to onboarding.
     */
    val onboardingRequired: StateFlow<Boolean> = combine(
        _session,
        _tenant,
        restaurantProfile,
        restaurantCountryIsEcuador,
        printers
    ) { user, tenantSession, profile, isEcuador, ready ->
        user?.role == UserRole.ADMIN &&
            tenantSession?.isSuspended == false &&
            profile?.businessDocument.isNullOrBlank() &&
            profile?.managerPhone.isNullOrBlank() &&
            profile?.managerName.isNullOrBlank() &&
            (
                isEcuador != true ||
                    (profile?.invoiceName.isNullOrBlank() && !ready.electronicInvoicingEnabled)
                )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * A null license hides the offer, because only an explicit hasUsablePlan of false matches.
     */
    val planOfferVisible: StateFlow<Boolean> = currentLicense.combine(_session) { license, user ->
        user?.role == UserRole.ADMIN && license?.hasUsablePlan == false
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Emits the wall clock every 30 s. The Eagerly-started feature flags below keep it collected
     * for the life of the ViewModel, so a feature that expires is turned off at most about 30 s
     * late.
     */
    val saasNow: StateFlow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            kotlinx.coroutines.delay(30_000)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), System.currentTimeMillis())
    /**
     * Rechecked on every license change and on every clock tick.
     */
    val internalChatEnabled: StateFlow<Boolean> = currentLicense.combine(saasNow) { license, now ->
        license.featureAccessUntil(SubscriptionFeature.INTERNAL_CHAT, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val sriInvoicingEnabled: StateFlow<Boolean> = currentLicense.combine(saasNow) { license, now ->
        license.featureAccessUntil(SubscriptionFeature.SRI_INVOICING, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val payPhoneTapEnabled: StateFlow<Boolean> = currentLicense.combine(saasNow) { license, now ->
        license.featureAccessUntil(SubscriptionFeature.PAYPHONE_TAP, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val pedidosYaEnabled: StateFlow<Boolean> = currentLicense.combine(saasNow) { license, now ->
        license.featureAccessUntil(SubscriptionFeature.PEDIDOS_YA, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val whatsappAiEnabled: StateFlow<Boolean> = currentLicense.combine(saasNow) { license, now ->
        license.featureAccessUntil(SubscriptionFeature.WHATSAPP_AI, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Any status except DELIVERED counts as active.
     */
    val activeWhatsappOrders: StateFlow<List<RestaurantOrder>> = orders.map { list ->
        list.filter { it.channel == OrderChannel.WHATSAPP_AI && it.kitchenStatus != KitchenStatus.DELIVERED }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val activeReservations: StateFlow<List<RestaurantOrder>> = orders.map { list ->
        list.filter { it.isReservation && it.kitchenStatus != KitchenStatus.DELIVERED }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Deleted messages are hidden, and the rest are ordered oldest first.
     */
    val activeChatMessages: StateFlow<List<TeamChatMessage>> = chatMessages.map { list ->
        list.filter { !it.deleted }.sortedBy { it.timestamp }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _chatLastRead = MutableStateFlow(0L)
    /**
     * The current uid is read when the count is computed and is not an input, so a change of
     * session alone does not recount. Until a read is marked, the last-read time is 0, so every
     * message from others counts as unread.
     */
    val unreadChatCount: StateFlow<Int> = combine(activeChatMessages, _chatLastRead) { list, lastRead ->
        val currentUid = _session.value?.uid ?: ""
        list.count { it.timestamp > lastRead && it.senderUid != currentUid }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * The same flow as tables; no filtering is applied.
     */
    val accessibleTables: StateFlow<List<RestaurantTable>> = tables

    fun clearMessage() {
        _message.value = null
    }

    fun showConstructionMessage() {
        _message.value = "EN CONSTRUCCIÓN"
    }

    fun markTeamChatRead() {
        // Does nothing without a signed-in user; without a tenant the read mark is stored under an
        // empty restaurant id.
        val user = _session.value ?: return
        val restaurantId = _tenant.value?.restaurantId.orEmpty()
        val now = System.currentTimeMillis()
        // The read time is stored first and then put into the in-memory value, so the unread count
        // drops at once.
        chatReadStore.markRead(restaurantId, user.uid, now)
        _chatLastRead.value = now
    }

    fun sendTeamChatMessage(text: String, onSent: (() -> Unit)? = null) {
        // Repeat taps are ignored while a send is running. The flag is cleared in finally, so a
        // failed send allows a retry.
        if (_chatSending.value) return
        viewModelScope.launch {
            _chatSending.value = true
            try {
                // A require failure throws, which lands in the catch and is shown as a message;
                // onSent runs only after a successful send.
                require(internalChatEnabled.value) {
                    "El chat del equipo está disponible únicamente en Premium"
                }
                repo.sendTeamChatMessage(text)
                onSent?.invoke()
            } catch (error: Throwable) {
                _message.value = userFacingMessage(error)
            } finally {
                _chatSending.value = false
            }
        }
    }

    fun consumeLastPdf(uri: Uri) {
        // Clears the PDF only if it is still the one handled, so a newer PDF produced in the
        // meantime is kept.
        if (_lastPdf.value == uri) _lastPdf.value = null
    }

    fun signIn(username: String, password: String, remember: Boolean = false) = launchAction {
        val user = auth.signIn(username, password)
        // The remember choice is saved before the session starts; the greeting on the last line is
        // the value this block returns.
        auth.setRememberedSession(user, remember)
        startSession(user)
        "Bienvenido, ${user.displayName}"
    }

}
