package com.oblavan.app

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.GooglePlayBillingManager
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SaasExperienceStore
import com.oblavan.app.data.SettingsStore
import com.oblavan.app.data.SriBillingRepository
import com.oblavan.app.data.SubscriptionRepository
import com.oblavan.app.data.TeamChatReadStore
import com.oblavan.app.data.TenantSession
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderMode
import com.oblavan.app.model.PaymentStatus
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SriBillingConfiguration
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppAiConfiguration
import com.oblavan.app.model.WhatsAppOrderDraft
import com.oblavan.app.service.EscPosPrinterManager
import com.oblavan.app.service.GoogleDriveBackupService
import com.oblavan.app.util.ReportGenerator
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private enum class DriveWork { DATA_BACKUP, REPORT_UPLOAD }

    private var pendingAdmin: UserProfile? = null
    private var pendingDriveReport: Uri? = null
    private var pendingDriveWork: DriveWork? = null
    private var rememberPendingAdmin: Boolean = false
    private val auth = AuthRepository(application)
    private val repo = RestaurantRepository(application)
    private val settingsStore = SettingsStore(application)
    private val printer = EscPosPrinterManager(application)
    private val reports = ReportGenerator(application)
    private val tenantStore = TenantStore(application)
    private val driveBackup = GoogleDriveBackupService(application)
    private val subscriptions = SubscriptionRepository(application)
    private val sriBilling = SriBillingRepository(application)
    private val saasExperience = SaasExperienceStore(application)
    private val chatReadStore = TeamChatReadStore(application)
    private val _session = MutableStateFlow(auth.currentUser())
    val session: StateFlow<UserProfile> = _session
    private val _tenant = MutableStateFlow(tenantStore.current())
    val tenant: StateFlow<TenantSession> = _tenant

    /**
     * Eager sharing starts collection at construction and keeps it for the view model's lifetime.
     * This lets .value be read from plain functions with no UI collector.
     */
    val menu = repo.products.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val tables = repo.tables.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val orders = repo.orders.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val notes = repo.notes.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val expenses = repo.expenses.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val requests = repo.requests.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val deliveries = repo.deliveries.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val users = repo.users.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val restaurantProfile = repo.restaurantProfile.stateIn(viewModelScope, SharingStarted.Eagerly, RestaurantProfile())
    /**
     * distinctUntilChanged keeps edits to other profile fields from re-emitting. The value reads
     * false until the first profile arrives.
     */
    val restaurantCountryIsEcuador = restaurantProfile
        .map { profile -> isEcuadorSriCountry(profile.country) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val printers = repo.printerSettings.stateIn(viewModelScope, SharingStarted.Eagerly, PrinterSettings())
    val cashRegister = repo.cashRegister.stateIn(viewModelScope, SharingStarted.Eagerly, CashRegisterState())
    val closures = repo.closures.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val customers = repo.customers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val chatMessages = repo.chatMessages.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _chatSending = MutableStateFlow(false)
    val chatSending: StateFlow<Boolean> = _chatSending
    private val _menuAiBusy = MutableStateFlow(false)
    val menuAiBusy: StateFlow<Boolean> = _menuAiBusy
    private val _menuAiDraft = MutableStateFlow<List<MenuProduct>>(emptyList())
    val menuAiDraft: StateFlow<List<MenuProduct>> = _menuAiDraft
    private val _menuPhotoBusy = MutableStateFlow("")
    val menuPhotoBusy: StateFlow<String> = _menuPhotoBusy
    private val _whatsappScreenshotBusy = MutableStateFlow(false)
    val whatsappScreenshotBusy: StateFlow<Boolean> = _whatsappScreenshotBusy
    private val _whatsappOrderDraft = MutableStateFlow<WhatsAppOrderDraft?>(null)
    val whatsappOrderDraft: StateFlow<WhatsAppOrderDraft?> = _whatsappOrderDraft
    val subscriptionPlans = subscriptions.plans.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val restaurantAccounts = subscriptions.accounts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val subscriptionPayments = subscriptions.payments.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val platformEvents = subscriptions.events.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val platformUsers = subscriptions.platformUsers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val currentLicense = subscriptions.currentLicense.stateIn(viewModelScope, SharingStarted.Eagerly, RestaurantLicense())
    val sriBillingConfiguration = sriBilling.configuration.stateIn(viewModelScope, SharingStarted.Eagerly, SriBillingConfiguration())
    val sriInvoices = sriBilling.invoices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _whatsappAiConfiguration = MutableStateFlow(WhatsAppAiConfiguration())
    val whatsappAiConfiguration: StateFlow<WhatsAppAiConfiguration> = _whatsappAiConfiguration
    val darkMode = settingsStore.darkMode.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message
    private val playBilling = GooglePlayBillingManager(application)
    val googlePlayPrices: StateFlow<Map<SubscriptionPlan, String>> = playBilling.prices
    val googlePlayBillingReady: StateFlow<Boolean> = playBilling.ready
    private val _lastPdf = MutableStateFlow<Uri?>(null)
    val lastPdf: StateFlow<Uri?> = _lastPdf
    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)
    val lastReceipt: StateFlow<RestaurantOrder?> = _lastReceipt
    private val _driveAuthorizationRequested = MutableStateFlow(false)
    val driveAuthorizationRequested: StateFlow<Boolean> = _driveAuthorizationRequested
    private val _driveLinked = MutableStateFlow(auth.isDriveSessionLinked())
    val driveLinked: StateFlow<Boolean> = _driveLinked
    /**
     * Evaluated once at construction. It is true only for Google-provider accounts whose admin
     * biometric setup is not marked complete for the current user's id.
     */
    private val _adminAccessSetupRequired = MutableStateFlow(
        auth.accountProvider() == AuthRepository.PROVIDER_GOOGLE &&
            !auth.isAdminBiometricSetupCompleted(auth.currentUser()?.id.orEmpty())
    )
    val adminAccessSetupRequired: StateFlow<Boolean> = _adminAccessSetupRequired
    private val _superAdminPasswordChangeRequired = MutableStateFlow(false)
    val superAdminPasswordChangeRequired: StateFlow<Boolean> = _superAdminPasswordChangeRequired
    private val _superAdminBiometricRequired = MutableStateFlow(false)
    val superAdminBiometricRequired: StateFlow<Boolean> = _superAdminBiometricRequired
    private val _pendingAdminVerificationRole = MutableStateFlow<UserRole?>(null)
    val pendingAdminVerificationRole: StateFlow<UserRole?> = _pendingAdminVerificationRole

    /**
     * Clears the prompt for this view model instance only. Biometric setup is not marked complete
     * here.
     */
    fun dismissAdminAccessSetup() {
        _adminAccessSetupRequired.value = false
    }

    /**
     * This is a no-op for every provider except admin biometric. For that provider, it only raises
     * the flag and changes no stored state.
     */
    fun suspendSuperAdminLocallyAfterBackgroundFailure() {
        if (auth.accountProvider() == AuthRepository.PROVIDER_ADMIN_BIOMETRIC) {
            _superAdminBiometricRequired.value = true
        }
    }

    fun managedUsers(): Flow<List<UserProfile>> = repo.platformUsers()
    /**
     * Only hides the offer. Nothing about the pending payment is recorded here.
     */
    fun dismissPlanOfferAfterLaterPayment() {
        _planOfferVisible.value = false
    }

    // Restored from the saved registration progress, digits only.
    private val _registrationRestaurantCode = MutableStateFlow(
        application.getSharedPreferences("oblavan_registration_progress", Context.MODE_PRIVATE)
            .getString("restaurant_code", null)
            .orEmpty()
            .filter(Char::isDigit)
            .take(RestaurantCodes.LENGTH)
    )
    val registrationRestaurantCode: StateFlow<String> = _registrationRestaurantCode
    private val _registrationStep = MutableStateFlow(0)
    val registrationStep: StateFlow<Int> = _registrationStep
    private val _discoveredPrinters = MutableStateFlow<List<DiscoveredPrinter>>(emptyList())
    val discoveredPrinters: StateFlow<List<DiscoveredPrinter>> = _discoveredPrinters
    private val _onboardingRequired = MutableStateFlow(false)
    val onboardingRequired: StateFlow<Boolean> = _onboardingRequired

    private val _planOfferVisible = MutableStateFlow(false)
    val planOfferVisible: StateFlow<Boolean> = _planOfferVisible
    // Current time for license expiration and grace checks.
    private val _saasNow = MutableStateFlow(System.currentTimeMillis())
    val saasNow: StateFlow<Long> = _saasNow
    /**
     * Internal chat starts disabled, and the other feature flags start from DEFAULT_SAAS_FEATURES.
     * Each flag is recomputed from the license plan on every license emission.
     */
    val internalChatEnabled = currentLicense.map { resolveSaaSFeatures(it.plan).internalChat }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val sriInvoicingEnabled = currentLicense.map { resolveSaaSFeatures(it.plan).sriElectronicInvoicing }
        .stateIn(viewModelScope, SharingStarted.Eagerly, DEFAULT_SAAS_FEATURES.sriElectronicInvoicing)
    val payPhoneTapEnabled = currentLicense.map { resolveSaaSFeatures(it.plan).payPhoneTapIntegration }
        .stateIn(viewModelScope, SharingStarted.Eagerly, DEFAULT_SAAS_FEATURES.payPhoneTapIntegration)
    val pedidosYaEnabled = currentLicense.map { resolveSaaSFeatures(it.plan).pedidosYaIntegration }
        .stateIn(viewModelScope, SharingStarted.Eagerly, DEFAULT_SAAS_FEATURES.pedidosYaIntegration)
    val whatsappAiEnabled = currentLicense.map { resolveSaaSFeatures(it.plan).whatsappAiAssistant }
        .stateIn(viewModelScope, SharingStarted.Eagerly, DEFAULT_SAAS_FEATURES.whatsappAiAssistant)
    /**
     * A delivery leaves this list once it is paid, even while its status is still active.
     * Reservations below are filtered without any payment check.
     */
    val activeWhatsappOrders = orders.map { list ->
        list.filter {
            it.orderMode == OrderMode.WHATSAPP_DELIVERY &&
                it.orderStatus in ACTIVE_ORDER_STATUSES &&
                it.paymentStatus != PaymentStatus.PAID
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeReservations = orders.map { list ->
        list.filter { it.orderMode == OrderMode.WHATSAPP_RESERVATION && it.orderStatus in ACTIVE_ORDER_STATUSES }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Expiry is checked only when chatMessages emits, so a message that passes expiresAt stays in
     * this list until the next emission.
     */
    val activeChatMessages = chatMessages.map { list ->
        list.filter { it.expiresAt > System.currentTimeMillis() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Must be declared before unreadChatCount below: properties initialize in declaration order,
     * and combine would otherwise receive an uninitialized flow. Starting at 0 means every active
     * message counts as unread until a later read time is stored.
     */
    private val _chatLastRead = MutableStateFlow(0L)
    /**
     * A blank session id always yields 0. Otherwise only messages created strictly after lastRead
     * count: with lastRead 1000, messages at 1000 and 1500 give 1.
     */
    val unreadChatCount = combine(
        activeChatMessages,
        session,
        _chatLastRead
    ) { list, current, lastRead ->
        if (current.id.isBlank()) 0 else list.count { it.createdAt > lastRead }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // Tables visible to the signed-in user: all for management, cashiers and the
    // super administrator, otherwise only the tables assigned to that user.
    val accessibleTables = combine(tables, session) { list, current ->
        if (current.role.isManagement || current.role == UserRole.CASHIER || current.role == UserRole.SUPER_ADMIN) list
        else list.filter { it.assignedStaffIds.contains(current.id) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Tables the given profile may see. */
    fun accessibleTables(profile: UserProfile): List<RestaurantTable> {
        // This must apply the same role rule as the accessibleTables flow above. It reads a
        // snapshot of tables.value, so it returns an empty list before the repository's first
        // emission.
        return if (profile.role.isManagement || profile.role == UserRole.CASHIER || profile.role == UserRole.SUPER_ADMIN) tables.value
        else tables.value.filter { it.assignedStaffIds.contains(profile.id) }
    }

    private val whatsappPrintJobs = mutableSetOf<String>()

    /**
     * A new random id is created for each view model instance. It does not survive the view model
     * being recreated.
     */
    private val whatsappPrinterDeviceId: String = UUID.randomUUID().toString()

}
