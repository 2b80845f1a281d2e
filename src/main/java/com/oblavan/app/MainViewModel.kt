/*
 * Central view model for the restaurant app. It re-exposes the restaurant, subscription and SRI
 * repositories as read-only StateFlows. It derives feature flags from the current license, the
 * plan catalog and a clock that ticks once a minute. Nearly every user action runs through
 * launchAction, which raises busy, then posts either the block's success string or a filtered
 * error text to message. Admin-panel sign-ins do not start a session on their own: they park the
 * profile in pendingAdmin until a biometric or private-code step calls
 * finishPendingAdminVerification. Printing, SRI invoicing and Drive uploads run after the main
 * write, so their failures only change the message.
 */
package com.oblavan.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.BackendApi
import com.oblavan.app.data.GooglePlayBillingManager
import com.oblavan.app.data.GooglePlayPurchase
import com.oblavan.app.data.LocalStore
import com.oblavan.app.data.OnDeviceTextRecognition
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SaasExperienceStore
import com.oblavan.app.data.SettingsStore
import com.oblavan.app.data.SriBillingRepository
import com.oblavan.app.data.SubscriptionRepository
import com.oblavan.app.data.TeamChatReadStore
import com.oblavan.app.data.TenantSession
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BestSellingProductsReport
import com.oblavan.app.model.CheckoutAction
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.PlatformUserAccount
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.SalesSummary
import com.oblavan.app.model.SriBillingConfiguration
import com.oblavan.app.model.SriConfigurationStatus
import com.oblavan.app.model.SriEmailStatus
import com.oblavan.app.model.SriEnvironment
import com.oblavan.app.model.SriInvoiceRecord
import com.oblavan.app.model.SriInvoiceStatus
import com.oblavan.app.model.SubscriptionCatalog
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppAiConfiguration
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.WhatsAppOrderDraft
import com.oblavan.app.model.remainingItems
import com.oblavan.app.service.DeliveryLocationService
import com.oblavan.app.service.EscPosPrinterManager
import com.oblavan.app.service.GoogleDriveBackupService
import com.oblavan.app.util.ReportGenerator
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * All per-session state lives here as private MutableStateFlows with read-only views, alongside
 * repository flows passed through unchanged. Every collector and timer is launched on
 * viewModelScope, so all of them stop when the view model is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Records which Drive job is waiting for an access token. DATA_BACKUP needs no file, while
     * REPORT_UPLOAD also needs pendingDriveReport. completeDriveAuthorization switches on this
     * value.
     */
    private enum class DriveWork { DATA_BACKUP, REPORT_UPLOAD }

    /**
     * Holds a profile whose credentials were accepted but which has not yet passed the biometric
     * or private-code step. finishPendingAdminVerification consumes it; cancelSuperAdminBiometric
     * and signOut discard it.
     */
    private var pendingAdmin: UserProfile? = null
    /**
     * Uri of the report waiting for Drive authorization. It is set only together with
     * REPORT_UPLOAD and is reset to null by every other queue or clear call.
     */
    private var pendingDriveReport: Uri? = null
    private var pendingDriveWork: DriveWork? = null
    /**
     * Carries the remember-me choice across the verification step, because setRememberedSession
     * runs only once the pending admin is confirmed. Restored profiles and new registrations set
     * it to true.
     */
    private var rememberPendingAdmin = false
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
    /**
     * Null means nobody is signed in. startSession sets it and signOut clears it. Many actions
     * call requireNotNull on it, so running them without a session ends in the generic error
     * message.
     */
    private val _session = MutableStateFlow<UserProfile?>(null)
    val session: StateFlow<UserProfile?> = _session.asStateFlow()
    /**
     * Seeded from the stored tenant when the view model is built, so a restaurant id can be
     * available before sign-in. It is refreshed in startSession and after the restaurant profile
     * is saved.
     */
    private val _tenant = MutableStateFlow(tenantStore.current())
    val tenant = _tenant.asStateFlow()
    val menu = repo.menu
    val tables = repo.tables
    val orders = repo.orders
    val notes = repo.notes
    val expenses = repo.expenses
    val requests = repo.requests
    val deliveries = repo.deliveries
    val users = repo.users
    val restaurantProfile = repo.restaurantProfile
    /**
     * A blank country code counts as Ecuador, and the flow starts as true before the first profile
     * emission, so the SRI and tap-payment flags are not blocked by a profile that has no country
     * yet. Example: "ec" gives true, "CO" gives false.
     */
    private val restaurantCountryIsEcuador = restaurantProfile.map { profile ->
        profile.countryCode.isBlank() || profile.countryCode.equals("EC", ignoreCase = true)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val printers = repo.printers
    val cashRegister = repo.cashRegister
    val closures = repo.closures
    val customers = repo.customers
    val chatMessages = repo.chatMessages
    /**
     * Guards sendTeamChatMessage against double taps: while it is true, another call returns at
     * once without launching anything.
     */
    private val _chatSending = MutableStateFlow(false)
    val chatSending = _chatSending.asStateFlow()
    private val _menuAiBusy = MutableStateFlow(false)
    val menuAiBusy = _menuAiBusy.asStateFlow()
    /**
     * Holds the editable products extracted from menu photos. It stays empty until
     * analyzeMenuImages succeeds. updateMenuAiDraft and removeMenuAiDraft address it by list
     * index, and confirmMenuAiImport empties it after saving.
     */
    private val _menuAiDraft = MutableStateFlow<List<MenuProduct>>(emptyList())
    val menuAiDraft = _menuAiDraft.asStateFlow()
    /**
     * Id of the product whose photo is uploading, or null. Any non-null value blocks every other
     * photo upload, not only one for the same product.
     */
    private val _menuPhotoBusy = MutableStateFlow<String?>(null)
    val menuPhotoBusy = _menuPhotoBusy.asStateFlow()
    private val _whatsappScreenshotBusy = MutableStateFlow(false)
    val whatsappScreenshotBusy = _whatsappScreenshotBusy.asStateFlow()
    /**
     * Latest draft read from a WhatsApp screenshot. Its requestId is sent with the created order.
     * It goes back to an empty draft after the order is created or when discardWhatsappOrderDraft
     * is called.
     */
    private val _whatsappOrderDraft = MutableStateFlow(WhatsAppOrderDraft())
    val whatsappOrderDraft = _whatsappOrderDraft.asStateFlow()
    val subscriptionPlans = subscriptions.plans
    val restaurantAccounts = subscriptions.restaurants
    val subscriptionPayments = subscriptions.payments
    val platformEvents = subscriptions.platformEvents
    val platformUsers = subscriptions.platformUsers
    val currentLicense = subscriptions.currentLicense
    val sriBillingConfiguration = sriBilling.configuration
    val sriInvoices = sriBilling.invoices
    /**
     * Filled from the backend only for an admin whose plan enables WhatsApp outside demo mode.
     * Otherwise WhatsappConfigSync and signOut reset it to the default configuration.
     */
    private val _whatsappAiConfiguration = MutableStateFlow(WhatsAppAiConfiguration())
    val whatsappAiConfiguration = _whatsappAiConfiguration.asStateFlow()
    /**
     * Reads false until the settings store emits its first value, because stateIn starts eagerly
     * with that initial value.
     */
    val darkMode = settingsStore.darkMode.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Shared by every launchAction call and by the restore step in init. Each caller sets it on
     * start and sets it to false in its finally block.
     */
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    /**
     * Single message slot for the UI. Each new success or error text overwrites the previous one,
     * and it stays until clearMessage sets null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()
    /**
     * Purchases reported by the billing client go to verifyGooglePlayPurchase, which confirms them
     * through SubscriptionRepository before any success text is shown. Plain billing messages are
     * written straight to message.
     */
    private val playBilling = GooglePlayBillingManager(
        context = application,
        onPurchase = ::verifyGooglePlayPurchase,
        onMessage = { _message.value = it }
    )
    val googlePlayPrices = playBilling.prices
    val googlePlayBillingReady = playBilling.ready
    /**
     * Uri of the latest PDF for the viewer. consumeLastPdf clears it only when given the same Uri,
     * so a PDF produced in the meantime is not lost.
     */
    private val _lastPdf = MutableStateFlow<Uri?>(null)
    val lastPdf = _lastPdf.asStateFlow()
    /**
     * Last fully paid order. reprintReceipt uses it as its default argument, and reservation
     * completion and Pedidos sales also set it.
     */
    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)
    val lastReceipt = _lastReceipt.asStateFlow()
    /**
     * True while a Drive job is queued and the UI has to obtain an access token.
     * clearPendingDriveWork is the only place that sets it back to false.
     */
    private val _driveAuthorizationRequested = MutableStateFlow(false)
    val driveAuthorizationRequested = _driveAuthorizationRequested.asStateFlow()
    private val _driveLinked = MutableStateFlow(false)
    val driveLinked = _driveLinked.asStateFlow()
    private val _adminAccessSetupRequired = MutableStateFlow(false)
    val adminAccessSetupRequired = _adminAccessSetupRequired.asStateFlow()
    private val _superAdminPasswordChangeRequired = MutableStateFlow(false)
    val superAdminPasswordChangeRequired = _superAdminPasswordChangeRequired.asStateFlow()
    /**
     * Raised for restaurant admins as well as super admins. It marks that a pending admin still
     * has to finish the biometric or code step before the session starts.
     */
    private val _superAdminBiometricRequired = MutableStateFlow(false)
    val superAdminBiometricRequired = _superAdminBiometricRequired.asStateFlow()
    /**
     * Role of the admin waiting for verification. completeAdminVerificationWithCode accepts the
     * private code only when this is ADMIN, so super admins have to use the fingerprint.
     */
    private val _pendingAdminVerificationRole = MutableStateFlow<UserRole?>(null)
    val pendingAdminVerificationRole = _pendingAdminVerificationRole.asStateFlow()
    private val _registrationRestaurantCode = MutableStateFlow<String?>(null)
    val registrationRestaurantCode = _registrationRestaurantCode.asStateFlow()
    /**
     * Registration wizard step: 0 is idle, 1 is right after registering with the restaurant code
     * shown, and 2 follows the first continue. continueRegistrationFlow moves 1 to 2, and from any
     * other value back to 0.
     */
    private val _registrationStep = MutableStateFlow(0)
    val registrationStep = _registrationStep.asStateFlow()
    private val _discoveredPrinters = MutableStateFlow<List<DiscoveredPrinter>>(emptyList())
    val discoveredPrinters = _discoveredPrinters.asStateFlow()
    private val _onboardingRequired = MutableStateFlow(false)
    val onboardingRequired = _onboardingRequired.asStateFlow()
    private val _planOfferVisible = MutableStateFlow(false)
    val planOfferVisible = _planOfferVisible.asStateFlow()
    /**
     * Wall-clock millis rewritten every minute by the loop in init. Flows that combine it re-check
     * license expiry even when the license itself does not emit.
     */
    private val _saasNow = MutableStateFlow(System.currentTimeMillis())
    val saasNow = _saasNow.asStateFlow()
    // Each flag is recomputed from the license plan on every license, catalog and clock emission.
    val internalChatEnabled = combine(currentLicense, subscriptionPlans, _saasNow) { license, plans, now ->
        internalChatEnabled(license, plans, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Looks up the catalog plan matching the license's effective plan at the current tick. A
     * missing license, or a plan missing from the catalog, gives false. A restaurant outside
     * Ecuador is false whatever its plan.
     */
    val sriInvoicingEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow,
        restaurantCountryIsEcuador
    ) { license, plans, now, isEcuador ->
        val plan = plans.firstOrNull { it.id == license?.effectivePlan(now) }
        isEcuador && (plan?.sriInvoicingEnabled ?: false)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Tap-payment availability; openPayPhoneTap reads the current value before launching anything.
     */
    val payPhoneTapEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow,
        restaurantCountryIsEcuador
    ) { license, plans, now, isEcuador ->
        payPhoneTapEnabled(license, plans, now, isEcuador)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val pedidosYaEnabled = combine(currentLicense, subscriptionPlans, _saasNow) { license, plans, now ->
        pedidosYaEnabled(license, plans, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Besides WhatsApp configuration, this flag also gates reservations, screenshot orders and the
     * automatic WhatsApp print loop. Without a matching catalog plan it is false.
     */
    val whatsappAiEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow
    ) { license, plans, now ->
        val plan = plans.firstOrNull { it.id == license?.effectivePlan(now) }
        plan?.whatsappAiEnabled ?: false
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Keeps only open orders from the WhatsApp channel, sorted by ActiveWhatsappOrderComparator.
     * Paid or cancelled ones drop out on the next orders emission.
     */
    val activeWhatsappOrders = orders.map { allOrders ->
        allOrders
            .filter { order ->
                order.salesChannel == SalesChannel.WHATSAPP_AI &&
                    order.status == OrderStatus.OPEN
            }
            .sortedWith(ActiveWhatsappOrderComparator())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Same filtering for the reservation channel, sorted by ActiveReservationComparator.
     * Completing or cancelling a reservation removes it once the orders flow reflects the change.
     */
    val activeReservations = orders.map { allOrders ->
        allOrders
            .filter { order ->
                order.salesChannel == SalesChannel.RESERVATION &&
                    order.status == OrderStatus.OPEN
            }
            .sortedWith(ActiveReservationComparator())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Recomputed on every minute tick as well as on new messages, because
     * ActiveChatMessageSelector receives the current time along with the list.
     */
    val activeChatMessages = combine(
        chatMessages,
        _saasNow
    ) { messages, now ->
        ActiveChatMessageSelector.select(messages, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Timestamp up to which chat messages count as read for this user and restaurant. It is 0
     * while chat is inactive, so in that state every active message from others is counted as
     * unread.
     */
    private val _chatLastRead = MutableStateFlow(0L)
    /**
     * Counts messages created after the last-read mark that were not sent by the signed-in user;
     * the uid is read from _session when the count is computed. Example: lastRead 1000 and
     * messages at 900, 1200 (own) and 1300 give 1.
     */
    val unreadChatCount: StateFlow<Int> = combine(activeChatMessages, _chatLastRead) { list, lastRead ->
        val currentUid = _session.value?.uid ?: ""
        list.count { it.createdAt > lastRead && it.senderUid != currentUid }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // Tables the restaurant's plan lets it operate (the Free plan keeps only Mesa 1).
    private val operableTables = combine(tables, currentLicense, _saasNow) { list, license, now ->
        AccessibleTablesSelector.select(list, license, now)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Tables visible to the signed-in user: all for the administrator and the
    // super administrator, otherwise only the tables assigned to that user.
    val accessibleTables = combine(operableTables, session) { list, current ->
        if (current == null || current.role == UserRole.ADMIN || current.role == UserRole.SUPER_ADMIN) list
        else list.filter { it.waiterUid == current.uid }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Tables the given profile may see. */
    fun accessibleTables(profile: UserProfile): List<RestaurantTable> {
        // This must apply the same role rule as the accessibleTables flow above. It reads a
        // snapshot of operableTables.value, so it returns an empty list before the repository's first
        // emission.
        return if (profile.role == UserRole.ADMIN || profile.role == UserRole.SUPER_ADMIN) operableTables.value
        else operableTables.value.filter { it.waiterUid == profile.uid }
    }

    /**
     * Order ids whose WhatsApp print job is running on this device. WhatsappPrintCollector adds an
     * id before launching and removes it in finally, so repeated emissions of the same order while
     * a job runs do not start a second one. signOut clears it.
     */
    private val whatsappPrintJobs = mutableSetOf<String>()

    /**
     * Random id generated once per view-model instance. It is sent with both the claim and the
     * completion call for WhatsApp prints, so both calls carry the same device identity.
     */
    private val whatsappPrinterDeviceId: String = UUID.randomUUID().toString()

    init {
        // Starts the billing client as soon as the view model exists, independent of whether
        // anyone is signed in.
        playBilling.start()
        viewModelScope.launch {
            // Hands each pairing of session and license to PlanOfferRefresher, alongside the
            // per-minute check in the loop below.
            combine(
                session,
                currentLicense,
                ProfileLicensePairing()
            ).collect(PlanOfferRefresher(this@MainViewModel))
        }
        viewModelScope.launch {
            // Combines session, tenant and the chat plan flag into the triple that
            // ChatReadCollector needs, so chat state is recomputed whenever any of the three
            // changes.
            combine(
                session,
                tenant,
                internalChatEnabled,
                ProfileSessionTriple()
            ).collect(ChatReadCollector(viewModelScope, this@MainViewModel))
        }
        viewModelScope.launch {
            // Each change of the SRI flag either clears the cached SRI data or reloads it; see
            // SriBillingSync.
            sriInvoicingEnabled.collect(SriBillingSync(viewModelScope, this@MainViewModel))
        }
        viewModelScope.launch {
            // Pairs the session with the WhatsApp flag, so the configuration is reloaded or reset
            // whenever the user or the plan changes.
            combine(
                session,
                whatsappAiEnabled,
                ProfileFlagPair()
            ).collect(WhatsappConfigSync(viewModelScope, this@MainViewModel))
        }
        viewModelScope.launch {
            // Feeds five flows through WhatsappPrintCombiner.combine into the enabled flag plus
            // orders and printer settings that WhatsappPrintCollector expects.
            combine(
                session,
                whatsappAiEnabled,
                orders,
                printers,
                _saasNow,
                WhatsappPrintCombiner::combine
            ).collect(WhatsappPrintCollector(this@MainViewModel))
        }
        // Minute ticker. It updates _saasNow first, so refreshAutomaticPlanOffer sees the fresh
        // time, then waits 60 seconds. The loop ends only when viewModelScope is cancelled.
        viewModelScope.launch {
            while (true) {
                _saasNow.value = System.currentTimeMillis()
                refreshAutomaticPlanOffer(
                    profile = _session.value,
                    license = currentLicense.value
                )
                delay(60_000L)
            }
        }
        // Restores a remembered profile at startup while busy is raised. If there is no remembered
        // profile, nothing else happens.
        viewModelScope.launch {
            _busy.value = true
            try {
                // Remembered admins must pass the biometric check before their session starts.
                auth.restoreRememberedProfile()?.also { profile ->
                    if (profile.role in setOf(UserRole.SUPER_ADMIN, UserRole.ADMIN)) {
                        // A restored admin is parked exactly like a fresh credential sign-in.
                        // Remember stays on because the profile came from a remembered session.
                        pendingAdmin = profile
                        rememberPendingAdmin = true
                        _pendingAdminVerificationRole.value = profile.role
                        _superAdminBiometricRequired.value = true
                    } else {
                        // Other roles skip verification and start their session directly from the
                        // remembered profile.
                        startSession(profile)
                    }
                }
            } finally {
                _busy.value = false
            }
        }
    }

    fun dismissAdminAccessSetup() {
        _adminAccessSetupRequired.value = false
    }

    fun dismissPlanOfferAfterLaterPayment() {
        _planOfferVisible.value = false
    }

    fun clearMessage() {
        _message.value = null
    }

    fun showConstructionMessage() {
        _message.value = "EN CONSTRUCCIÓN"
    }

    /**
     * Stores the read mark per restaurant and user, then puts the same timestamp into
     * _chatLastRead, so unreadChatCount drops every message created up to now. With no tenant, an
     * empty restaurant id is passed.
     */
    fun markTeamChatRead() {
        val user = _session.value ?: return
        val restaurantId = _tenant.value?.restaurantId.orEmpty()
        val now = System.currentTimeMillis()
        chatReadStore.markRead(restaurantId, user.uid, now)
        _chatLastRead.value = now
    }

    /**
     * The plan check runs inside the coroutine, so a locked plan turns into a message rather than
     * an exception at the call site. onSent runs only after the repository send returns.
     */
    fun sendTeamChatMessage(text: String, onSent: (() -> Unit)? = null) {
        if (_chatSending.value) return
        viewModelScope.launch {
            _chatSending.value = true
            try {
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

    /**
     * Compares against the current value so that a viewer closing an older PDF cannot clear a
     * newer one.
     */
    fun consumeLastPdf(uri: Uri) {
        if (_lastPdf.value == uri) _lastPdf.value = null
    }

    /**
     * This overload takes no restaurant code and starts the session directly for the returned
     * profile. No verification step is inserted here.
     */
    fun signIn(username: String, password: String, remember: Boolean = false) = launchAction {
        val user = auth.signIn(username, password)
        auth.setRememberedSession(user, remember)
        startSession(user)
        "Bienvenido, ${user.displayName}"
    }

    /**
     * Restaurant-scoped sign-in. The profile is remembered or forgotten per the flag, then the
     * session starts immediately.
     */
    fun signIn(restaurantCode: String, username: String, password: String, remember: Boolean) {
        launchAction {
            val profile = auth.signIn(restaurantCode, username, password)
            auth.setRememberedSession(profile, remember)
            startSession(profile)
            "Bienvenido, ${profile.displayName}"
        }
    }

    /**
     * Correct credentials alone do not start a session. The profile waits in pendingAdmin until
     * completeSuperAdminBiometric succeeds.
     */
    fun signInSuperAdmin(username: String, password: String, remember: Boolean = false) {
        launchAction {
            pendingAdmin = auth.signInSuperAdmin(username, password)
            rememberPendingAdmin = remember
            _pendingAdminVerificationRole.value = UserRole.SUPER_ADMIN
            _superAdminBiometricRequired.value = true
            "Credenciales válidas. Confirma tu identidad con la huella digital."
        }
    }

    fun lastRestaurantCode(): String? = auth.lastRestaurantCode()

    /**
     * Entry point for the login screen. SUPER_ADMIN is handled inline; every other role goes to
     * the private overload, which shares the same name but takes its parameters in a different
     * order.
     */
    fun signInUnified(role: UserRole, restaurantCode: String, username: String, password: String, remember: Boolean) {
        launchAction {
            when (role) {
                UserRole.SUPER_ADMIN -> {
                    // Needs a non-blank username and a password of at least 8 characters before
                    // the backend is called. Shorter input is returned as a normal message, not
                    // thrown as an error.
                    if (username.trim().isBlank() || password.length < 8) {
                        return@launchAction "Ingresa tus credenciales de soporte general"
                    }
                    pendingAdmin = auth.signInSuperAdmin(username, password)
                    rememberPendingAdmin = remember
                    _pendingAdminVerificationRole.value = UserRole.SUPER_ADMIN
                    _superAdminBiometricRequired.value = true
                    "Credenciales válidas. Confirma tu identidad con la huella digital."
                }
                // Every other panel, the Super Admin entering through the Admin panel included, goes
                // through the shared sign-in body.
                else -> signInUnified(username, role, password, remember, restaurantCode)
            }
        }
    }

    /**
     * Trims and lowercases the username before any call. Example: " SuperAdmin01 " entered on the
     * ADMIN panel becomes superadmin01 and is routed to the super-admin sign-in.
     */
    private suspend fun signInUnified(username: String, role: UserRole, password: String, remember: Boolean, restaurantCode: String): String {
        val userCode = username.trim().lowercase()
        if (role == UserRole.ADMIN && userCode == "superadmin01") {
            pendingAdmin = auth.signInSuperAdmin(userCode, password)
            rememberPendingAdmin = remember
            _pendingAdminVerificationRole.value = UserRole.SUPER_ADMIN
            _superAdminBiometricRequired.value = true
            return "Credenciales válidas. Confirma tu identidad con la huella digital."
        }
        // Restaurant admins are parked like super admins. Because the role is ADMIN, they may
        // finish with either the biometric or the restaurant's private code.
        if (role == UserRole.ADMIN) {
            pendingAdmin = auth.signInAdmin(userCode, password)
            rememberPendingAdmin = remember
            _pendingAdminVerificationRole.value = UserRole.ADMIN
            _superAdminBiometricRequired.value = true
            return "Credenciales válidas. Verifica con huella o código privado del restaurante."
        }
        // In demo mode the restaurant code is ignored and the code-less sign-in is used.
        val profile = if (AppConfig.demoMode) {
            auth.signIn(userCode, password)
        } else {
            auth.signIn(restaurantCode, userCode, password)
        }
        // Rejects a profile whose role differs from the selected panel, before it is remembered or
        // started. For example, a waiter signing in on the delivery panel fails here.
        require(profile.role == role) { "El usuario no corresponde al panel seleccionado" }
        auth.setRememberedSession(profile, remember)
        startSession(profile)
        return "Bienvenido, ${profile.displayName}"
    }

    fun completeSuperAdminBiometric() {
        launchAction { finishPendingAdminVerification() }
    }

    /**
     * The code length must be 4 to 32 characters after trimming, the same range registerRestaurant
     * enforces when the code is created.
     */
    fun completeAdminVerificationWithCode(code: String) {
        launchAction {
            if (_pendingAdminVerificationRole.value != UserRole.ADMIN) {
                throw IllegalArgumentException("El Super Admin debe usar la huella digital")
            }
            val privateCode = code.trim()
            if (privateCode.length !in 4..32) {
                throw IllegalArgumentException("Ingresa el código privado del restaurante")
            }
            if (!auth.verifyAdminAccessCode(privateCode)) {
                throw IllegalArgumentException("El código privado del restaurante no es correcto")
            }
            finishPendingAdminVerification()
        }
    }

    /**
     * Abandons a pending verification: clears the parked profile and both flags, then signs out so
     * no partially authenticated state remains in AuthRepository.
     */
    fun cancelSuperAdminBiometric() {
        pendingAdmin = null
        rememberPendingAdmin = false
        _pendingAdminVerificationRole.value = null
        _superAdminBiometricRequired.value = false
        auth.signOut()
    }

    /**
     * Wraps the biometric reason so userFacingMessage can swap technical-looking text for the
     * generic message.
     */
    fun biometricAuthenticationFailed(reason: String) {
        _message.value = userFacingMessage(IllegalStateException(reason))
    }

    /**
     * Fails with a re-login message when nothing is pending. pendingAdmin and the role are cleared
     * only after startSession returns, so if startSession throws, the parked profile is still
     * there.
     */
    private suspend fun finishPendingAdminVerification(): String {
        val profile = pendingAdmin ?: throw IllegalStateException("Vuelve a ingresar tus credenciales")
        _superAdminBiometricRequired.value = false
        auth.setRememberedSession(profile, rememberPendingAdmin)
        startSession(profile)
        pendingAdmin = null
        rememberPendingAdmin = false
        _pendingAdminVerificationRole.value = null
        return if (profile.role == UserRole.SUPER_ADMIN) {
            "Bienvenido al control general"
        } else {
            "Bienvenido al Panel Admin"
        }
    }

    /**
     * Public wrapper that launches registration. The logo Uri is passed through to the restaurant
     * profile save.
     */
    fun registerRestaurantInternal(
        ownerName: String, ownerTaxId: String, restaurantName: String, phone: String, countryCode: String,
        selectedLogo: Uri, username: String, password: String, verificationCode: String
    ) {
        launchAction {
            registerRestaurant(ownerName, ownerTaxId, restaurantName, phone, countryCode, username, password, verificationCode, selectedLogo)
        }
    }

    private suspend fun registerRestaurant(
        ownerName: String,
        ownerTaxId: String,
        restaurantName: String,
        phone: String,
        countryCode: String,
        username: String,
        password: String,
        verificationCode: String,
        logoUri: Uri?
    ): String {
        // Validation happens before any network call, in the order shown. The first failing
        // require supplies the message.
        require(ownerName.trim().length >= 5) { "Ingresa tus nombres y apellidos" }
        // Counts only the digits of the tax id. Example: "1712345678-001" has 13 digits and
        // passes; a 9-digit id fails.
        val taxDigits = ownerTaxId.filter(Char::isDigit).length
        require(taxDigits in 10..13) { "Ingresa una cédula o RUC válido" }
        require(restaurantName.trim().length >= 3) { "Ingresa el nombre del restaurante" }
        require(phone.filter(Char::isDigit).length >= 7) { "Ingresa un celular válido" }
        require(countryCode.isNotBlank()) { "Selecciona el país del restaurante" }
        require(username.trim().length in 3..32) { "El usuario Admin debe tener entre 3 y 32 caracteres" }
        require(password.length >= 5) { "La contraseña debe tener al menos 5 caracteres" }
        require(verificationCode.length in 4..32) { "El código privado debe tener entre 4 y 32 caracteres" }

        val registration = auth.registerRestaurantAdmin(
            ownerName = ownerName,
            ownerTaxId = ownerTaxId,
            restaurantName = restaurantName,
            phone = phone,
            username = username,
            password = password,
            verificationCode = verificationCode
        )
        // Starts the repository with the new profile just long enough to save the restaurant
        // profile and logo, then stops it. The real session starts after verification.
        repo.start(registration.profile)
        repo.saveRestaurantProfile(
            name = restaurantName,
            address = "",
            phone = phone,
            selectedLogo = logoUri,
            ownerName = ownerName,
            ownerTaxId = ownerTaxId,
            countryCode = countryCode
        )
        repo.stop()

        // The new admin goes straight into pending verification with remember on. The biometric
        // flag stays off so the wizard can first show step 1 with the restaurant code;
        // continueRegistrationFlow raises the flag later.
        pendingAdmin = registration.profile
        rememberPendingAdmin = true
        _pendingAdminVerificationRole.value = UserRole.ADMIN
        _superAdminBiometricRequired.value = false
        _registrationRestaurantCode.value = registration.restaurantCode
        _registrationStep.value = 1
        return "Registro completado. Verifica con huella o con tu código privado."
    }

    /**
     * Second call from step 2, or any call from another step, resets the wizard and raises the
     * verification prompt for the pending admin.
     */
    fun continueRegistrationFlow() {
        if (_registrationStep.value == 1) {
            _registrationStep.value = 2
        } else {
            _registrationStep.value = 0
            _registrationRestaurantCode.value = null
            _superAdminBiometricRequired.value = true
        }
    }

    /**
     * Stops the location service and both repositories before signing out. It then resets every
     * per-session flag, the WhatsApp print set and any queued Drive work, so the next user starts
     * from defaults.
     */
    fun signOut() {
        getApplication<Application>().stopService(Intent(getApplication<Application>(), DeliveryLocationService::class.java))
        repo.stop()
        subscriptions.stop()
        auth.signOut()
        _session.value = null; _tenant.value = null; _driveLinked.value = false; _adminAccessSetupRequired.value = false; _superAdminPasswordChangeRequired.value = false; _superAdminBiometricRequired.value = false; pendingAdmin = null; rememberPendingAdmin = false
        _pendingAdminVerificationRole.value = null
        _registrationRestaurantCode.value = null
        _registrationStep.value = 0
        _lastReceipt.value = null; _onboardingRequired.value = false; _planOfferVisible.value = false; sriBilling.clear()
        _whatsappAiConfiguration.value = WhatsAppAiConfiguration()
        whatsappPrintJobs.clear()
        clearPendingDriveWork()
    }

    /**
     * Checks the profile's isEcuador first so the message names the country rule, then checks the
     * combined plan flag. Every SRI action below calls this before touching the repository.
     */
    private fun requireSriAccess() {
        if (!restaurantProfile.value.isEcuador) {
            throw IllegalArgumentException("La facturación SRI está disponible únicamente para restaurantes de Ecuador")
        }
        if (!sriInvoicingEnabled.value) {
            throw IllegalArgumentException("La facturación SRI está disponible en los planes Medio y Premium")
        }
    }

    fun refreshSriConfiguration() {
        launchAction {
            requireSriAccess()
            sriBilling.refresh()
            "Configuración SRI actualizada"
        }
    }

    fun saveSriConfiguration(value: SriBillingConfiguration) {
        launchAction {
            requireSriAccess()
            sriBilling.save(value)
            "Datos tributarios guardados en modo de pruebas"
        }
    }

    fun uploadSriCertificate(uri: Uri, password: String) = launchAction {
        requireSriAccess()
        sriBilling.uploadCertificate(uri, password)
        "Firma electrónica cifrada y guardada. Falta validarla en el ambiente de pruebas del SRI."
    }

    fun deleteSriCertificate() = launchAction {
        requireSriAccess()
        sriBilling.deleteCertificate()
        "Firma electrónica eliminada"
    }

    /**
     * Reloads the invoice list before choosing the message, so the history already contains the
     * test record. NOT_AUTHORIZED shows only the first SRI message, or nothing after the colon
     * when the list is empty.
     */
    fun runSriConfigurationTest() = launchAction {
        requireSriAccess()
        val result = sriBilling.runConfigurationTest()
        sriBilling.refreshInvoices()
        when (result.status) {
            com.oblavan.app.model.SriInvoiceStatus.AUTHORIZED -> "Prueba autorizada por el SRI. Ya puedes activar Producción."
            com.oblavan.app.model.SriInvoiceStatus.RECEIVED,
            com.oblavan.app.model.SriInvoiceStatus.SIGNED -> "La prueba fue recibida y sigue pendiente de autorización. Pulsa Reintentar."
            com.oblavan.app.model.SriInvoiceStatus.NOT_AUTHORIZED -> "El SRI no autorizó la prueba: ${result.messages.firstOrNull().orEmpty()}"
            com.oblavan.app.model.SriInvoiceStatus.ERROR -> "No se pudo completar la prueba. Revisa el mensaje del historial y vuelve a intentar."
        }
    }

    fun activateSriProduction() = launchAction {
        requireSriAccess()
        sriBilling.activateProduction()
        "Facturación SRI activada en Producción. Las próximas ventas se enviarán al SRI."
    }

    fun deactivateSriProduction() = launchAction {
        requireSriAccess()
        sriBilling.deactivateProduction()
        "Facturación SRI pausada. Los cobros seguirán funcionando sin emitir nuevas facturas."
    }

    fun refreshSriInvoices() = launchAction {
        requireSriAccess()
        sriBilling.refreshInvoices()
        "Historial SRI actualizado"
    }

    /**
     * A test-environment record cannot be reissued for an order, so it reruns the whole
     * configuration test. A production record needs a non-blank orderId, and a blank one fails
     * with the "no longer available" message.
     */
    fun retrySriInvoice(invoice: SriInvoiceRecord) = launchAction {
        requireSriAccess()
        // Test-environment invoices are retried by rerunning the configuration test
        val result = if (invoice.environment == SriEnvironment.TEST) {
            sriBilling.runConfigurationTest()
        } else {
            val orderId = invoice.orderId.ifBlank {
                throw IllegalArgumentException("La venta vinculada ya no está disponible")
            }
            sriBilling.issueInvoice(orderId)
        }
        sriBilling.refreshInvoices()
        if (result.status == SriInvoiceStatus.AUTHORIZED) {
            "Factura ${result.invoiceNumber} autorizada"
        } else {
            "La factura sigue pendiente. Revisa el mensaje del SRI en el historial."
        }
    }

    /**
     * Saves the downloaded bytes as an external document. Only a PDF result is offered to the
     * viewer through lastPdf, and any format other than RIDE is labelled XML in the message.
     */
    fun downloadSriDocument(invoice: SriInvoiceRecord, format: String) = launchAction {
        requireSriAccess()
        val document = sriBilling.download(invoice.id, format)
        val uri = reports.saveExternalDocument(
            fileName = document.fileName,
            mimeType = document.mimeType,
            bytes = document.bytes
        )
        if (document.mimeType == "application/pdf") {
            _lastPdf.value = uri
        }
        "${if (format.equals("RIDE", ignoreCase = true)) "RIDE" else "XML"} descargado en Descargas/MiRestaurante"
    }

    /**
     * Reports success only when the returned emailStatus is SENT. Every other status gives the
     * pending message.
     */
    fun resendSriInvoiceEmail(invoice: SriInvoiceRecord) = launchAction {
        requireSriAccess()
        val result = sriBilling.resendEmail(invoice.id)
        if (result.emailStatus == SriEmailStatus.SENT) {
            "Factura enviada a ${result.buyerEmail}"
        } else {
            "El correo sigue pendiente. Revisa la configuración del remitente en Supabase."
        }
    }

    /**
     * Maps a loosely typed backend map into the configuration. A missing or mistyped key falls
     * back as follows: status NOT_CONNECTED, the three fulfillment flags true, aiEnabled false,
     * limit 1000, count 0. Example: monthlyOrderLimit 250.0 arrives as a Number and becomes 250.
     * loaded is set to true for every parsed response.
     */
    private fun whatsappConfigurationFrom(data: Map<String, Any?>): WhatsAppAiConfiguration {
        val status = data["connectionStatus"]?.toString().orEmpty().ifBlank { "NOT_CONNECTED" }
        return WhatsAppAiConfiguration(
            connectionStatus = status,
            displayPhoneNumber = data["displayPhoneNumber"]?.toString().orEmpty(),
            verifiedName = data["verifiedName"]?.toString().orEmpty(),
            aiEnabled = data["aiEnabled"] as? Boolean ?: false,
            businessInstructions = data["businessInstructions"]?.toString().orEmpty(),
            pickupEnabled = data["pickupEnabled"] as? Boolean ?: true,
            deliveryEnabled = data["deliveryEnabled"] as? Boolean ?: true,
            autoAssignDelivery = data["autoAssignDelivery"] as? Boolean ?: true,
            monthlyOrderLimit = (data["monthlyOrderLimit"] as? Number)?.toInt() ?: 1000,
            monthlyOrderCount = (data["monthlyOrderCount"] as? Number)?.toInt() ?: 0,
            usageMonth = data["usageMonth"]?.toString().orEmpty(),
            connectedAt = (data["connectedAt"] as? Number)?.toLong() ?: 0L,
            loaded = true,
        )
    }

    /**
     * Shared by the user-triggered refresh and WhatsappConfigSync. It throws on backend failure,
     * and the sync wraps it in runCatching.
     */
    private suspend fun refreshWhatsappConfigurationNow() {
        _whatsappAiConfiguration.value = whatsappConfigurationFrom(BackendApi.call("getWhatsappConfiguration"))
    }

    fun refreshWhatsappConfiguration() {
        launchAction {
            require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
            refreshWhatsappConfigurationNow()
            "Estado de WhatsApp IA actualizado"
        }
    }

    /**
     * Sends only the five editable fields. The backend response, not the submitted value, replaces
     * the current configuration, so the message reflects the saved aiEnabled.
     */
    fun saveWhatsappConfiguration(value: WhatsAppAiConfiguration) {
        launchAction {
            require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
            _whatsappAiConfiguration.value = whatsappConfigurationFrom(
                BackendApi.call("saveWhatsappConfiguration", mapOf(
                    "aiEnabled" to value.aiEnabled,
                    "businessInstructions" to value.businessInstructions,
                    "pickupEnabled" to value.pickupEnabled,
                    "deliveryEnabled" to value.deliveryEnabled,
                    "autoAssignDelivery" to value.autoAssignDelivery,
                ))
            )
            if (_whatsappAiConfiguration.value.aiEnabled) "WhatsApp IA activado" else "Configuración de WhatsApp IA guardada"
        }
    }

    /**
     * Opens the onboarding page returned by the backend only when it is an https URL.
     * FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an Activity, starts
     * it.
     */
    fun connectWhatsappWithMeta() {
        launchAction {
            require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
            val result = BackendApi.call("createWhatsappOnboardingSession")
            val url = result["onboardingUrl"]?.toString().orEmpty()
            require(url.startsWith("https://")) { "No se pudo abrir la conexión oficial con Meta" }
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            "Completa la autorización en Meta y después pulsa Actualizar estado"
        }
    }

    /**
     * Unlike the other WhatsApp actions, no plan check runs here. The backend's reply replaces the
     * configuration.
     */
    fun disconnectWhatsapp() {
        launchAction {
            _whatsappAiConfiguration.value = whatsappConfigurationFrom(BackendApi.call("disconnectWhatsapp"))
            "WhatsApp IA desconectado"
        }
    }

    /**
     * Runs on-device text recognition against the current menu and replaces the draft with the
     * result. The busy flag drops a second call while a scan is running.
     */
    fun analyzeWhatsappScreenshot(context: Context, image: Uri) {
        if (_whatsappScreenshotBusy.value) return
        viewModelScope.launch {
            _whatsappScreenshotBusy.value = true
            try {
                require(whatsappAiEnabled.value) { "WhatsApp IA está disponible únicamente en Premium" }
                _whatsappOrderDraft.value = OnDeviceTextRecognition.scanWhatsapp(context, image, menu.value)
            } catch (error: Throwable) {
                _message.value = userFacingMessage(error)
            } finally {
                _whatsappScreenshotBusy.value = false
            }
        }
    }

    fun discardWhatsappOrderDraft() {
        _whatsappOrderDraft.value = WhatsAppOrderDraft()
    }

    /**
     * Creates a WhatsApp order from the reviewed screenshot draft. Only the product id and
     * quantity of each line are sent.
     */
    fun createWhatsappScreenshotOrder(
        customerName: String,
        customerPhone: String,
        customerAddress: String,
        fulfillment: WhatsAppFulfillmentType,
        paymentMethod: PaymentMethod,
        lines: List<OrderLine>,
        notes: String,
        onDone: (() -> Unit)?
    ) {
        launchAction {
            if (!whatsappAiEnabled.value) throw IllegalArgumentException("WhatsApp IA está disponible únicamente en Premium")
            // An enabled kitchen printer is required before the backend is called, so the order is
            // never created on a device that cannot print its ticket.
            if (printers.value.enabledFor(PrinterTarget.KITCHEN).isEmpty()) throw IllegalArgumentException("Habilita y configura una impresora de Cocina antes de confirmar el pedido")
            val result = BackendApi.callOperational(
                "createWhatsappScreenshotOrder",
                mapOf(
                    "requestId" to whatsappOrderDraft.value.requestId,
                    "customerName" to customerName,
                    "customerPhone" to customerPhone,
                    "customerAddress" to customerAddress,
                    "fulfillment" to fulfillment.name,
                    "paymentMethod" to paymentMethod.name,
                    "items" to lines.map { mapOf("productId" to it.productId, "quantity" to it.qty) },
                    "notes" to notes
                )
            )
            _whatsappOrderDraft.value = WhatsAppOrderDraft()
            onDone?.invoke()
            // A missing sequence becomes 0, and the number is padded to three digits: 7 shows as
            // #007. The delivery note is appended only for DELIVERY orders the backend did not
            // assign.
            val seq = (result["channelSequence"] as? Number)?.toInt() ?: 0
            val delivery = result["deliveryAssigned"] == true
            "Pedido WhatsApp IA #${seq.toString().padStart(3, '0')} creado" + if (fulfillment == WhatsAppFulfillmentType.DELIVERY && !delivery) ". Falta asignar Delivery disponible" else ""
        }
    }

    fun saveReservation(
        existing: RestaurantOrder?,
        customerName: String,
        lines: List<OrderLine>,
        notes: String,
        onDone: (() -> Unit)? = null
    ) {
        launchAction {
            if (!whatsappAiEnabled.value) throw IllegalArgumentException("Reservaciones está disponible únicamente en Premium")
            // A null existing order creates a reservation; otherwise the same payload plus orderId
            // updates it.
            val action = if (existing == null) "createReservation" else "updateReservation"
            val payload = buildMap<String, Any?> {
                existing?.let { put("orderId", it.id) }
                put("customerName", customerName)
                put("items", lines.map { mapOf("productId" to it.productId, "quantity" to it.qty) })
                put("notes", notes)
            }
            val result = BackendApi.callOperational(action, payload)
            // Builds the saved reservation locally from the response, falling back to the existing
            // order's values. The print job uses this copy, not the orders flow. waiterUid is
            // always overwritten with the current session's uid, while the waiter name keeps the
            // original when there is one.
            val saved = (existing ?: RestaurantOrder()).copy(
                id = result["id"]?.toString().orEmpty().ifBlank { existing?.id.orEmpty() },
                waiterUid = session.value?.uid.orEmpty(),
                waiterName = existing?.waiterName.orEmpty().ifBlank { session.value?.displayName.orEmpty() },
                items = lines,
                notes = notes,
                total = lines.sumOf { it.subtotal },
                status = OrderStatus.OPEN,
                createdAt = (result["createdAt"] as? Number)?.toLong() ?: existing?.createdAt ?: System.currentTimeMillis(),
                customerName = customerName,
                salesChannel = SalesChannel.RESERVATION,
                channelSequence = (result["channelSequence"] as? Number)?.toInt() ?: existing?.channelSequence ?: 0,
                dailySequence = (result["dailySequence"] as? Number)?.toInt() ?: existing?.dailySequence ?: 0
            )
            onDone?.invoke()
            // Printing runs in its own coroutine, so the saved message returns without waiting and
            // a print failure does not undo the save.
            // It starts after this message is shown, so a quick print's result replaces the message
            // instead of being hidden by it.
            viewModelScope.launch(Dispatchers.Main) { sendReservationPrints(saved) }
            "Reservación #${saved.channelSequence.toString().padStart(3, '0')} guardada. Enviando impresión a Cocina y Caja"
        }
    }

    /**
     * Charges an open reservation through the backend, then records it locally as paid. Receipt
     * printing is optional and runs in the background afterwards.
     */
    fun completeReservation(
        order: RestaurantOrder,
        method: PaymentMethod,
        amountReceived: Double,
        onDone: (() -> Unit)? = null
    ) {
        launchAction {
            if (!whatsappAiEnabled.value) throw IllegalArgumentException("Reservaciones está disponible únicamente en Premium")
            val result = BackendApi.callOperational(
                "completeReservation",
                mapOf("orderId" to order.id, "paymentMethod" to method.name, "amountReceived" to amountReceived)
            )
            // The same timestamp is used for both paidAt and completedAt.
            val paidAt = (result["paidAt"] as? Number)?.toLong() ?: System.currentTimeMillis()
            // changeDue falls back to amountReceived minus the total, floored at zero. Example: 20
            // received on 12.50 gives 7.50; 10 received gives 0.
            val paid = order.copy(
                status = OrderStatus.PAID,
                paymentMethod = method,
                paidAt = paidAt,
                amountReceived = amountReceived,
                changeDue = (result["changeDue"] as? Number)?.toDouble() ?: (amountReceived - order.total).coerceAtLeast(0.0),
                completedAt = paidAt
            )
            // The paid copy is handed to the repository and stored as the last receipt before any
            // print decision, so the early returns below still leave the payment recorded.
            repo.publishOperationalOrder(paid)
            _lastReceipt.value = paid
            onDone?.invoke()
            if (!activePlan().printingEnabled) return@launchAction "Reservación cobrada. La impresión del recibo requiere un plan habilitado."
            val destination = receiptPrinterDestination() ?: return@launchAction "Reservación cobrada. Selecciona y habilita una impresora de Caja o Cocina para imprimir el recibo."
            val currentPrinters = printers.value
            val profile = restaurantProfile.value
            // Printer settings and profile were captured just above, so the background print uses
            // the state at payment time even if settings change during the 100 ms pause.
            viewModelScope.launch { sendReceiptPrint(paid, profile, currentPrinters, destination) }
            "Reservación cobrada y registrada como Venta reservación. Imprimiendo recibo en ${destination.second}."
        }
    }

    /**
     * Kitchen and cashier prints run one after another, each inside runCatching, so a failure at
     * one printer still lets the other print. The message covers all four success and failure
     * combinations.
     */
    private suspend fun sendReservationPrints(order: RestaurantOrder) {
        val kitchenResult = runCatching { printer.printOrder(order, PrinterTarget.KITCHEN, printers.value, restaurantProfile.value) }
        val cashierResult = runCatching { printer.printOrder(order, PrinterTarget.CASHIER, printers.value, restaurantProfile.value) }
        _message.value = when {
            kitchenResult.isSuccess && cashierResult.isSuccess -> "Reservación #${order.channelSequence.toString().padStart(3, '0')} guardada e impresa en Cocina y Caja"
            kitchenResult.isSuccess -> "Reservación guardada e impresa en Cocina; revisa la impresora de Caja"
            cashierResult.isSuccess -> "Reservación guardada e impresa en Caja; revisa la impresora de Cocina"
            else -> "Reservación guardada, pero revisa las impresoras de Cocina y Caja"
        }
    }

    // Esta función solo intenta imprimir el recibo.
    // Si la impresora falla, la reservación se mantiene cobrada.
    private suspend fun sendReceiptPrint(
        order: RestaurantOrder,
        profile: RestaurantProfile,
        settings: PrinterSettings,
        destination: Pair<PrinterDeviceConfig, String>
    ) {
        // Pausa breve antes de imprimir.
        delay(100)

        // La impresión tiene un límite de 20 segundos.
        val printingResult = runCatching {
            withTimeout(20_000) {
                printer.printReceipt(order, profile, settings)
            }
        }

        // destination only supplies the printer label for the message; printReceipt receives the
        // full printer settings captured at payment time.
        _message.value = if (printingResult.isSuccess) {
            "Recibo de la reservación #${order.channelSequence.toString().padStart(3, '0')} impreso en ${destination.second}"
        } else {
            "La reservación quedó cobrada, pero no se pudo imprimir el recibo. Revisa la impresora y utiliza Reimprimir."
        }
    }

/**
 * The backend call runs before onDone. A failing cancellation therefore leaves the caller's screen
 * open and shows the error instead.
 */
fun cancelReservation(order: RestaurantOrder, onDone: (() -> Unit)? = null) = launchAction {
        if (!whatsappAiEnabled.value) throw IllegalArgumentException("Reservaciones está disponible únicamente en Premium")
        BackendApi.callOperational("cancelReservation", mapOf("orderId" to order.id))
        onDone?.invoke()
        "Reservación cancelada"
    }


    /**
     * These wrappers run the order actions inside launchAction, so each action's returned string
     * becomes the message and any thrown error is filtered.
     */
    fun completeWhatsappPickupOrder(order: RestaurantOrder) = launchAction { completeWhatsappPickupOrderAction(order) }

    fun markWhatsappDeliveryReady(order: RestaurantOrder) = launchAction { markWhatsappDeliveryReadyAction(order) }

    fun assignWhatsappDelivery(order: RestaurantOrder) = launchAction { assignWhatsappDeliveryAction(order) }

    fun cancelWhatsappOrder(order: RestaurantOrder) = launchAction { cancelWhatsappOrderAction(order) }

    private suspend fun assignWhatsappDeliveryAction(order: RestaurantOrder) = WhatsappDeliveryAssigner.assign(order)

    private suspend fun cancelWhatsappOrderAction(order: RestaurantOrder) = WhatsappOrderCanceller.cancel(order)

    fun retryWhatsappPrint(order: RestaurantOrder) = launchAction {
retryWhatsappPrintAction(order)
    }


    /**
     * Asks the backend to claim the order for this device id and returns without printing when
     * claimed is not true. With no enabled cashier printer, the cashier step counts as printed.
     * Only the kitchen result is reported as success.
     */
    private suspend fun processWhatsappPrint(order: RestaurantOrder, settings: PrinterSettings) {
        val claim = BackendApi.callOperational("claimWhatsappPrint", mapOf("orderId" to order.id, "deviceId" to whatsappPrinterDeviceId))
        if (claim["claimed"] != true) return
        val kitchenResult = runCatching { printer.printOrder(order, PrinterTarget.KITCHEN, settings, restaurantProfile.value) }
        val kitchenPrinted = kitchenResult.isSuccess
        val cashierPrinted = if (settings.enabledFor(PrinterTarget.CASHIER).isEmpty()) true else runCatching { printer.printOrder(order, PrinterTarget.CASHIER, settings, restaurantProfile.value) }.isSuccess
        // Report the print result to the backend, up to three attempts
        var confirmed = false
        // Tries the confirmation up to three times, pausing 600 ms after each failure except the
        // last. Example: attempts at about 0, 600 and 1200 ms; the first success stops further
        // calls.
        repeat(3) { attempt ->
            if (!confirmed) {
                confirmed = runCatching { BackendApi.callOperational("completeWhatsappPrint", mapOf("orderId" to order.id, "deviceId" to whatsappPrinterDeviceId, "success" to kitchenPrinted)) }.isSuccess
                if (!confirmed && attempt < 2) delay(600L)
            }
        }
        when {
            // Only the first matching condition is shown, so an unconfirmed status hides any print
            // problem. When everything succeeded, the message is left unchanged.
            !confirmed -> _message.value = "La comanda fue procesada, pero no se pudo confirmar su estado. Revisa Cocina antes de reintentar."
            !kitchenPrinted -> _message.value = "Pedido WhatsApp recibido, pero no se pudo imprimir. Revisa la impresora de Cocina."
            !cashierPrinted -> _message.value = "La comanda salió en Cocina, pero no se pudo imprimir el aviso en Caja."
        }
    }

    fun setDark(value: Boolean) {
viewModelScope.launch { settingsStore.setDarkMode(value) }
}

    /**
     * Fails with the standard null message when nobody is signed in. On success, the session is
     * replaced and the repository restarted with the updated profile.
     */
    fun customizeAdminAccess(username: String, password: String) = launchAction {
        val session = _session.value ?: throw IllegalArgumentException("Required value was null.")
        val updated = auth.customizeLocalAdminAccess(session, username, password)
        _session.value = updated
        repo.start(updated)
        _adminAccessSetupRequired.value = false
        "Acceso Administrador actualizado"
    }

    /**
     * The returned profile replaces the session, which carries the cleared password-change
     * requirement into the rest of the app.
     */
    fun changeSuperAdminPassword(currentPassword: String, newPassword: String) = launchAction {
        val profile = auth.changeSuperAdminPassword(currentPassword, newPassword)
        _session.value = profile
        _superAdminPasswordChangeRequired.value = false
        "Contraseña Super Admin actualizada"
    }

    /**
     * Keeps the default admin credentials and only hides the setup prompt; the message points to
     * Settings for changing them later.
     */
    fun keepDefaultAdminAccess() = launchAction {
        val profile = requireNotNull(_session.value)
        auth.keepDefaultLocalAdminAccess(profile)
        _adminAccessSetupRequired.value = false
        "Puedes cambiar el acceso más adelante desde Ajustes"
    }

    /**
     * Marks the tutorial done only when a non-blank restaurant id exists, but hides the onboarding
     * screen either way.
     */
    fun completePremiumOnboarding() {
        tenantStore.current()?.restaurantId?.takeIf(String::isNotBlank)?.let(saasExperience::completeTutorial)
        _onboardingRequired.value = false
    }

    fun showPlanOffer() {
        _planOfferVisible.value = true
    }

    /**
     * Only a FREE license schedules the next offer from now. Under any other plan, dismissing just
     * hides the offer. Unlike the flows, this reads effectivePlan() without the ticker time.
     */
    fun dismissPlanOffer() {
        tenantStore.current()?.restaurantId?.takeIf(String::isNotBlank)?.let { id ->
            if (currentLicense.value?.effectivePlan() == SubscriptionPlan.FREE) {
                saasExperience.scheduleNextPlanOffer(id, System.currentTimeMillis())
            }
        }
        _planOfferVisible.value = false
    }

    fun setPlatformUserEnabled(user: PlatformUserAccount, enabled: Boolean) = launchAction {
        subscriptions.setPlatformUserEnabled(user, enabled)
        if (enabled) "Usuario habilitado" else "Usuario bloqueado"
    }

    fun resetPlatformUserPin(user: PlatformUserAccount, temporaryPin: String) = launchAction { resetPlatformUserPin(temporaryPin, user) }

    /**
     * Trims the PIN, then requires 5 to 12 digits. Example: " 12345 " is sent as 12345, while
     * "1234a" or a 4-digit PIN fails before the repository call.
     */
    private suspend fun resetPlatformUserPin(temporaryPin: String, user: PlatformUserAccount): String {
        val normalized = temporaryPin.trim()
        require(normalized.length in 5..12 && normalized.all { it.isDigit() }) {
            "El PIN temporal debe tener entre 5 y 12 números"
        }
        subscriptions.resetPlatformUserPin(user, normalized)
        return "PIN temporal actualizado. Entrégalo al usuario por un canal seguro."
    }

    fun saveProduct(product: MenuProduct) = launchAction {
        repo.saveProduct(product)
        "Producto actualizado"
    }

    fun deleteProduct(product: MenuProduct) = launchAction {
        repo.deleteProduct(product)
        "Producto eliminado del menú"
    }

    /**
     * The product must already have an id. The uploaded image is saved only when the backend
     * returns an https URL, and the busy id is cleared in finally even after a failure.
     */
    fun uploadMenuProductPhoto(context: Context, product: MenuProduct, image: Uri) {
        if (_menuPhotoBusy.value != null) return
        viewModelScope.launch {
            _menuPhotoBusy.value = product.id
            try {
                require(product.id.isNotBlank()) { "Guarda el producto antes de agregar su foto" }
                val uploaded = BackendApi.uploadMenuProductImage(context, product.id, image)
                val url = uploaded["url"]?.toString().orEmpty()
                require(url.startsWith("https://")) { "No se recibió la dirección de la foto" }
                repo.saveProduct(product.copy(imageUrl = url))
                _message.value = "Foto actualizada en el menú"
            } catch (error: Throwable) {
                _message.value = userFacingMessage(error)
            } finally {
                _menuPhotoBusy.value = null
            }
        }
    }

    /** Lee 1 a 5 fotografías del menú y las convierte en un borrador editable de productos. */
    fun analyzeMenuImages(context: Context, images: List<Uri>) {
        if (_menuAiBusy.value) return
        viewModelScope.launch {
            _menuAiBusy.value = true
            try {
                // Only the first five images are sent. The note about ignored photos is shown only
                // after a successful extraction.
                val selected = images.take(5)
                require(selected.isNotEmpty()) { "Selecciona al menos una foto del menú" }
                val response = BackendApi.extractMenuFromImages(context, selected)
                // A missing or non-list products field becomes an empty list, which then fails the
                // non-empty check with the "no legible products" message.
                val sourceProducts = response["products"] as? List<*> ?: emptyList<Any>()
                // Each entry must be a map. Text is trimmed and capped at 120 characters for
                // names, 80 for categories and 300 for descriptions, and a blank category becomes
                // "General". After filtering, entries are de-duplicated by lowercase category and
                // name, keeping the first: "Bebidas|Cola" and "bebidas|COLA" keep only the former.
                val products = sourceProducts.mapNotNull { item ->
                    val map = item as? Map<*, *> ?: return@mapNotNull null
                    val name = map["name"]?.toString().orEmpty().trim().take(120)
                    // Numbers are taken as-is; text prices accept a comma as decimal separator
                    val price = (map["price"] as? Number)?.toDouble()
                        ?: map["price"]?.toString()?.replace(',', '.')?.toDoubleOrNull()
                    val category = map["category"]?.toString().orEmpty().trim().take(80).ifBlank { "General" }
                    val description = map["description"]?.toString().orEmpty().trim().take(300)

                    // Skips rows whose name is shorter than 2 characters or whose price is
                    // missing, NaN, infinite or negative. Example: a price of "3,50" becomes 3.5,
                    // while "gratis" is dropped.
                    if (name.length < 2 || price == null || !price.isFinite() || price < 0.0) {
                        null
                    } else {
                        MenuProduct(
                            category = category,
                            name = name,
                            description = description,
                            price = price,
                            active = true
                        )
                    }
                }.distinctBy { product ->
                    "${product.category.lowercase()}|${product.name.lowercase()}"
                }

                require(products.isNotEmpty()) {
                    "No se encontraron productos y precios legibles. Intenta con otra foto"
                }

                _menuAiDraft.value = products
                if (images.size > 5) {
                    _message.value = "Se analizaron las primeras 5 fotos seleccionadas"
                }
            } catch (e: Throwable) {
                _message.value = userFacingMessage(e)
            } finally {
                _menuAiBusy.value = false
            }
        }
    }

    fun discardMenuAiDraft() {
        _menuAiDraft.value = emptyList()
    }

    /**
     * Replaces the entry at the index through mapIndexed. An index outside the list matches
     * nothing, so the draft is left unchanged.
     */
    fun updateMenuAiDraft(index: Int, product: MenuProduct) {
        _menuAiDraft.update { products ->
            products.mapIndexed { current, old -> if (current == index) product else old }
        }
    }

    /**
     * Drops only the matching index. Removing shifts later entries down, so callers must use
     * indexes from the current list.
     */
    fun removeMenuAiDraft(index: Int) {
        _menuAiDraft.update { products -> products.filterIndexed { current, _ -> current != index } }
    }

    /**
     * The count in the message is the repository's return value, which may differ from the draft
     * size; the draft is emptied after a successful save.
     */
    fun confirmMenuAiImport() = launchAction {
        val products = _menuAiDraft.value
        val inserted = repo.saveImportedProducts(products)
        _menuAiDraft.value = emptyList()
        "$inserted productos agregados al menú"
    }

    /**
     * FREE is rejected outright. Other plans compare the count of all tables, not only the
     * operable ones, with maxTables. Example: maxTables 10 with 10 tables already rejects.
     */
    fun addTable(capacity: Int = 4) = launchAction {
        val plan = activePlan()
        require(plan.id != SubscriptionPlan.FREE) {
            "La versión Free permite operar únicamente la Mesa 1; agrega más con un plan mensual"
        }
        val max = plan.maxTables
        require(tables.value.size < max) { "Tu plan permite hasta $max mesas" }
        repo.addTable(capacity)
        "Mesa de $capacity puestos agregada"
    }

    fun deleteTable(table: RestaurantTable) = launchAction {
        require(activePlan().id != SubscriptionPlan.FREE) {
            "Administrar mesas está disponible en los planes mensuales"
        }
        repo.deleteTable(table)
        "Mesa eliminada"
    }

    fun submitOrder(
        table: RestaurantTable,
        waiter: UserProfile,
        lines: List<OrderLine>,
        note: String,
        target: PrinterTarget,
        onDone: (() -> Unit)? = null
    ) = launchAction {
        // The order is saved before onDone and printing. The ticket's success or failure is
        // discarded, so the success message is the same either way.
        val order = repo.submitOrder(table, waiter, lines, note)
        onDone?.invoke()
        // The kitchen ticket goes to the chosen target; a printer problem does not undo the order.
        if (activePlan().printingEnabled) runCatching { withTimeout(15_000) { printOrderTicket(order, target) } }
        "Pedido enviado a cocina: Mesa ${order.tableNumber}"
    }

    fun updateTableOrder(
        order: RestaurantOrder,
        lines: List<OrderLine>,
        note: String,
        target: PrinterTarget,
        onDone: (() -> Unit)? = null
    ) = launchAction {
        // Same flow as submitOrder: save, close the screen, then print under a 15-second limit
        // without letting a print failure change the result.
        val updated = repo.updateTableOrder(order, lines, note)
        onDone?.invoke()
        if (activePlan().printingEnabled) runCatching { withTimeout(15_000) { printOrderTicket(updated, target) } }
        "Pedido de la Mesa ${order.tableNumber} actualizado"
    }

    /**
     * The message uses the table number from the order returned by the repository, not from the
     * argument.
     */
    fun cancelTableOrder(order: RestaurantOrder, reason: String, onDone: (() -> Unit)? = null) = launchAction {
        val cancelled = repo.cancelTableOrder(order, reason)
        onDone?.invoke()
        "Pedido de la Mesa ${cancelled.tableNumber} anulado y mesa liberada. Administrador notificado."
    }

    /**
     * Registers a full or partial payment for a table's open order, then optionally downloads or
     * prints the receipt and, when SRI production is active, issues an invoice.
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

            // Prefers the open order linked from the table. Otherwise it takes the newest open
            // order with that table id, and fails when there is none.
            val order = repo.orders.value.firstOrNull {
                it.id == table.openOrderId && it.status == OrderStatus.OPEN
            } ?: repo.orders.value
                .filter { it.tableId == table.id && it.status == OrderStatus.OPEN }
                .maxByOrNull { it.createdAt }
            ?: error("No existe un pedido abierto para la Mesa ${table.number}")

            val remaining = order.remainingItems()
            // Sums quantities per key over the selected lines, or over every remaining line when
            // nothing was selected. Example: remaining 2×A and 1×B with only 2×A selected leaves B
            // at 0 < 1, so this is not a whole-order payment.
            val selectedQty = (selectedItems ?: remaining)
                .groupBy { key(it) }
                .mapValues { (_, lines) -> lines.sumOf { it.qty } }
            val settlesWholeOrder = remaining.all { (selectedQty[key(it)] ?: 0) >= it.qty }
            val sriReady = sriInvoicingEnabled.value &&
                sriBillingConfiguration.value.productionEnabled &&
                sriBillingConfiguration.value.status == SriConfigurationStatus.ACTIVE
            // The customer rule applies only when this payment closes the whole order and SRI
            // production is active. The limit compares the full order total, not the amount being
            // paid now.
            if (settlesWholeOrder && sriReady && order.total > 50.0 && customer == null) {
                throw IllegalArgumentException(
                    "Para facturar m\u00e1s de \$50 el SRI exige seleccionar un cliente con identificaci\u00f3n"
                )
            }

            val paid = repo.markPaid(table, method, customer, amountReceived, selectedItems)
            onDone?.invoke()
            // Partial payment: the last payment's total and the remaining subtotal are formatted
            // with Locale.US. Example: paying 12.5 of a 30 order gives "$12.50" and a balance of
            // "$17.50"; no receipt or invoice follows.
            if (paid.status != OrderStatus.PAID) {
                val paidNow = "\$" + String.format(Locale.US, "%.2f", paid.payments.last().total)
                val balance = "\$" + String.format(Locale.US, "%.2f", paid.remainingItems().sumOf { it.subtotal })
                return@launchAction "Pago parcial registrado por $paidNow. Saldo de la Mesa ${paid.tableNumber}: $balance"
            }

            _lastReceipt.value = paid
            val receiptMessage = when (action) {
                CheckoutAction.CHARGE_ONLY -> "Cobro registrado y mesa liberada"
                CheckoutAction.DOWNLOAD_TICKET -> {
                    // The receipt PDF is created from the paid order and the current restaurant
                    // profile, and its Uri is exposed so the UI opens it.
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
                        // A print failure or the 15-second timeout is folded into the message; the
                        // payment stays recorded.
                        runCatching {
                            withTimeout(15000L) { printReceipt(paid) }
                        }.fold(
                            onSuccess = { "Cobro registrado, mesa liberada y comprobante impreso en ${destination.second}" },
                            onFailure = { "Cobro registrado y mesa liberada. No se pudo imprimir. Revisa la impresora y pulsa Reimprimir." }
                        )
                    }
                }
            }

            // Invoicing comes last, after payment and printing, so an SRI failure never rolls back
            // the sale. Demo mode never invoices.
            if (!sriReady || AppConfig.demoMode) return@launchAction receiptMessage

            // Every invoice outcome becomes a sentence appended to the receipt message. A thrown
            // error produces the "could not contact" text instead.
            val invoiceMessage = runCatching { sriBilling.issueInvoice(paid.id) }.fold(
                onSuccess = { record ->
                    when (record.status) {
                        SriInvoiceStatus.AUTHORIZED -> "Factura SRI ${record.invoiceNumber} autorizada."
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

    private suspend fun printReceipt(order: RestaurantOrder) {
        printer.printReceipt(order, restaurantProfile.value, printers.value)
    }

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

    /**
     * USB printers count as ready without an address; Bluetooth and Wi‑Fi need a non-blank one. A
     * disabled config is never ready.
     */
    private fun isReceiptPrinterReady(config: PrinterDeviceConfig): Boolean {
        if (!config.enabled) return false
        return when (config.protocol) {
            PrinterProtocol.BLUETOOTH, PrinterProtocol.WIFI -> config.address.isNotBlank()
            PrinterProtocol.USB -> true
        }
    }

    /**
     * The default argument is read when the call is made. A null order falls back to the most
     * recently paid order by paidAt. The destination lookup only checks availability and names the
     * printer in the message.
     */
    fun reprintReceipt(order: RestaurantOrder? = _lastReceipt.value) = launchAction {
        require(activePlan().printingEnabled) {
            "La impresión de comprobantes está disponible en los planes mensuales"
        }
        val paidOrder = order
            ?: repo.orders.value
                .filter { it.status == OrderStatus.PAID }
                .maxByOrNull { it.paidAt }
            ?: error("Todavía no hay un comprobante cobrado para reimprimir")
        val (_, destination) = receiptPrinterDestination()
            ?: error("Selecciona y habilita una impresora de Caja o Cocina antes de reimprimir")
        printer.printReceipt(paidOrder, restaurantProfile.value, printers.value)
        _lastReceipt.value = paidOrder
        "Comprobante #${paidOrder.id.takeLast(8)} reimpreso en $destination"
    }

    /**
     * Owner and country parameters default to the current profile, so a caller that edits only
     * name, address, phone or logo keeps them.
     */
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
        // The tenant is re-read because saving the profile may update the stored tenant.
        _tenant.value = tenantStore.current()
        // Runs only on the first transition to a complete profile. Outside demo mode it restarts
        // the repository for the current user and registers the device token, ignoring token
        // errors; then a Drive backup is queued.
        if (!wasConfigured && profile.isComplete) {
            if (!AppConfig.demoMode) {
                val user = requireNotNull(_session.value)
                repo.start(user)
                runCatching { repo.registerDeviceToken(user.uid) }
            }
            queueDriveDataBackup()
        }
        onDone?.invoke()
        if (wasConfigured) "Datos del restaurante actualizados" else "Restaurante configurado correctamente"
    }

    /**
     * The note records the sender's uid, display name and role name. The saved note returned by
     * the repository is passed to onDone.
     */
    fun addNote(type: String, subject: String, status: String, quantity: Int, comment: String, onDone: ((AdminNote) -> Unit)? = null) = launchAction {
        val user = requireNotNull(_session.value)
        val note = repo.addNote(
            AdminNote(
                type = type,
                subject = subject,
                status = status,
                quantity = quantity,
                comment = comment,
                sentByUid = user.uid,
                sentByName = user.displayName,
                senderRole = user.role.name,
            ),
        )
        onDone?.invoke(note)
        "Nota enviada al Administrador"
    }

    /**
     * The total is formatted with the device's default locale, unlike markPaid's Locale.US, so the
     * decimal separator may be a comma.
     */
    fun addExpense(type: String, quantity: Int, unitValue: Double, observation: String, onDone: (() -> Unit)? = null) = launchAction {
        val expense = repo.addExpense(type, quantity, unitValue, observation)
        onDone?.invoke()
        "Gasto registrado por ${"%.2f".format(expense.total)}"
    }

    /**
     * The count in the message is the number of ids passed in, not a count confirmed by the
     * repository.
     */
    fun deleteExpenses(ids: Set<String>) = launchAction {
        repo.deleteExpenses(ids)
        "${ids.size} gasto(s) eliminado(s)"
    }

    fun markNoteReviewed(note: AdminNote) = launchAction { repo.markNoteReviewed(note); "Nota revisada y guardada en historial" }
    fun deleteNote(note: AdminNote) = launchAction { repo.deleteNote(note); "Nota eliminada" }

    /**
     * Sends the note to the resolved device itself, not to a print target, using the
     * Caja-then-Cocina preference.
     */
    fun printNote(note: AdminNote) = launchAction {
        require(activePlan().printingEnabled) { "La impresión está disponible en los planes mensuales" }
        val printerDestination = receiptPrinterDestination()
            ?: error("Habilita una impresora de Caja o Cocina")
        printer.printNote(note, printerDestination.first, restaurantProfile.value)
        "Nota enviada a impresora de ${printerDestination.second}"
    }

    /**
     * Name and password change requests go to the repository with the current session; the
     * Administrator reviews them through reviewRequest.
     */
    fun requestName(name: String) = launchAction { repo.requestAccountChange(requireNotNull(_session.value), "NAME", name); "Solicitud enviada al Administrador" }
    fun requestPassword(password: String) = launchAction { repo.requestAccountChange(requireNotNull(_session.value), "PASSWORD", password); "Solicitud enviada al Administrador" }
    fun reviewRequest(request: AccountRequest, approve: Boolean) = launchAction { repo.reviewRequest(request, approve); if (approve) "Solicitud aprobada" else "Solicitud negada" }
    /**
     * Checks both the feature flag and the user limit against all current users. Example: maxUsers
     * 5 with 5 users already rejects.
     */
    fun createUser(username: String, displayName: String, role: UserRole, password: String) = launchAction {
        require(activePlan().userManagementEnabled) { "Meseros y Delivery se habilitan con un plan mensual" }
        val maxUsers = activePlan().maxUsers
        require(users.value.size < maxUsers) { "Tu plan permite hasta $maxUsers usuarios" }
        repo.createUser(username, displayName, role, password)
        "Usuario creado"
    }
    fun deleteUser(user: UserProfile) = launchAction {
        require(activePlan().userManagementEnabled) { "Administrar usuarios está disponible en los planes mensuales" }
        repo.deleteUser(user)
        "Usuario eliminado"
    }
    fun setUserEnabled(user: UserProfile, enabled: Boolean) = launchAction {
        require(activePlan().userManagementEnabled) { "Administrar usuarios está disponible en los planes mensuales" }
        repo.setUserEnabled(user, enabled)
        "Acceso actualizado"
    }
    fun clearExpenses() = launchAction { repo.clearExpenses(); "Control de Gastos vaciado" }
    /**
     * Opening cash requires a plan with extended reports; the amount is shown with two decimals in
     * the device locale.
     */
    fun openCash(amount: Double) = launchAction {
        require(activePlan().extendedReportsEnabled) { "La gestión de caja está disponible en los planes mensuales" }
        repo.openCash(amount, requireNotNull(_session.value))
        "Caja abierta con ${"%.2f".format(amount)} en efectivo"
    }

    /**
     * Closing and the Drive backup queue happen before any printing check, so the closure stands
     * even when printing is skipped or unavailable.
     */
    fun closeCash(printTotals: Boolean, onDone: ((DailyClosure) -> Unit)? = null) = launchAction {
        require(activePlan().extendedReportsEnabled) { "El cierre de caja está disponible en los planes mensuales" }
        val closure = repo.closeCash(requireNotNull(_session.value))
        onDone?.invoke(closure)
        queueDriveDataBackup()
        if (!printTotals) return@launchAction "Caja cerrada correctamente."
        if (!activePlan().printingEnabled) return@launchAction "Caja cerrada. La impresión del cierre requiere un plan habilitado."
        val destination = receiptPrinterDestination()
            ?: return@launchAction "Caja cerrada. Selecciona y habilita una impresora de Caja o Cocina para imprimir el cierre."
        // Snapshot the current settings before printing in the background.
        val settings = printers.value
        val profile = restaurantProfile.value
        // Printing runs in its own coroutine, so this action returns and clears busy without
        // waiting for the printer.
        viewModelScope.launch { closeCashPrint(closure, profile, settings, destination) }
        "Caja cerrada correctamente. Imprimiendo el cierre en ${destination.second}."
    }

    // La Caja ya quedó cerrada; aquí solo se intenta imprimir el cierre.
    private suspend fun closeCashPrint(
        closure: DailyClosure,
        profile: RestaurantProfile,
        settings: PrinterSettings,
        destination: Pair<PrinterDeviceConfig, String>
    ) {
        // Pausa breve antes de imprimir.
        delay(100)

        // La impresión tiene un límite de 20 segundos.
        val printingResult = runCatching {
            withTimeout(20_000) {
                printClosure(closure, profile, settings)
            }
        }

        _message.value = if (printingResult.isSuccess) {
            "Cierre de Caja impreso en ${destination.second}"
        } else {
            "La Caja quedó cerrada, pero no se pudo imprimir el cierre. Revisa la impresora e imprime el cierre desde el historial."
        }
    }

    private suspend fun printClosure(
        closure: DailyClosure,
        profile: RestaurantProfile,
        settings: PrinterSettings
    ) {
        printer.printCashClosure(closure, profile, settings)
    }

    /**
     * Requires a signed-in user and a plan with extended reports; per the message, historical
     * closures are not affected.
     */
    fun clearActiveSales(onDone: (() -> Unit)? = null) = launchAction {
        require(activePlan().extendedReportsEnabled) { "La gestión de caja está disponible en los planes mensuales" }
        repo.clearActiveSales(requireNotNull(_session.value))
        onDone?.invoke()
        "Ventas activas vaciadas correctamente. Los cierres históricos permanecen intactos."
    }

    fun reprintCashClosure(closure: DailyClosure) = launchAction {
        require(activePlan().printingEnabled) { "La impresión del cierre requiere un plan habilitado" }
        // The destination is only checked and named in the message here. printCashClosure receives
        // the full printer settings instead.
        val destination = receiptPrinterDestination()
            ?: error("Selecciona y habilita una impresora de Caja o Cocina para imprimir el cierre")
        // This reprint runs in the foreground under a 20-second limit. A timeout becomes a thrown
        // error and is turned into the generic message.
        withTimeout(20_000) {
            printer.printCashClosure(closure, restaurantProfile.value, printers.value)
        }
        "Cierre de Caja reimpreso en ${destination.second}"
    }

    /**
     * Allows at most 3 additional devices and 5 in total. Wi‑Fi is checked against the plan only
     * when an enabled device uses it, so disabled Wi‑Fi entries can be saved on any plan.
     */
    fun savePrinters(settings: PrinterSettings) = launchAction {
        require(activePlan().printingEnabled) { "Las impresoras se habilitan con un plan mensual" }
        require(settings.additional.size <= 3 && settings.allDevices().size <= 5) {
            "Puedes configurar máximo 5 impresoras"
        }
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

    /**
     * Replaces the discovered list with a fresh scan and reports how many devices were found.
     */
    fun discoverPrinters() = launchAction {
        require(activePlan().printingEnabled) { "Bluetooth y Wi‑Fi se habilitan con un plan mensual" }
        _discoveredPrinters.value = printer.discoverPrinters()
        "${_discoveredPrinters.value.size} impresora(s) encontrada(s)"
    }

    fun pairPrinter(device: DiscoveredPrinter) = launchAction { pairDevice(device) }

    /**
     * Only Bluetooth devices can be paired. A new scan after pairing updates the list with the
     * paired state.
     */
    private suspend fun pairDevice(device: DiscoveredPrinter): String {
        require(device.protocol == PrinterProtocol.BLUETOOTH) { "Este equipo no requiere emparejamiento Bluetooth" }
        printer.pairBluetoothDevice(device.address)
        _discoveredPrinters.value = printer.discoverPrinters()
        return "${device.name} quedó emparejado"
    }

    /**
     * Only the photo URL in the session is replaced; the rest of the profile stays as it was.
     */
    fun uploadPhoto(uri: Uri) = launchAction {
        val current = requireNotNull(_session.value)
        val url = auth.uploadProfilePhoto(current, uri)
        _session.value = current.copy(photoUrl = url)
        "Foto actualizada"
    }

    /**
     * The status is set to EN_ROUTE before the foreground location service starts, so a failing
     * status update never starts tracking.
     */
    fun acceptDelivery(delivery: DeliveryAssignment) = launchAction {
        repo.updateDeliveryStatus(delivery, DeliveryStatus.EN_ROUTE)
        startDeliveryTracking(delivery.id)
        "Pedido aceptado. Recorrido GPS en tiempo real activo"
    }

    /**
     * Only the assigned delivery user may restart tracking, and only while the delivery is
     * EN_ROUTE.
     */
    fun resumeDeliveryTracking(delivery: DeliveryAssignment) = launchAction {
        val profile = requireNotNull(_session.value)
        require(profile.role == UserRole.DELIVERY && delivery.assignedUid == profile.uid) {
            "Este pedido no está asignado a tu cuenta"
        }
        require(delivery.status == DeliveryStatus.EN_ROUTE) { "El pedido no tiene un recorrido activo" }
        startDeliveryTracking(delivery.id)
        "GPS reactivado para el recorrido"
    }
    /**
     * Marks the delivery delivered, then stops the location service, which also ends tracking for
     * any other assignment.
     */
    fun completeDelivery(delivery: DeliveryAssignment) = launchAction {
        repo.updateDeliveryStatus(delivery, DeliveryStatus.DELIVERED)
        getApplication<Application>().stopService(Intent(getApplication<Application>(), DeliveryLocationService::class.java))
        "Pedido finalizado"
    }
    /**
     * Assigning a delivery requires a plan with delivery enabled.
     */
    fun saveDelivery(delivery: DeliveryAssignment) = launchAction {
        require(activePlan().deliveryEnabled) { "Delivery y GPS están disponibles desde el plan Intermedio" }
        repo.assignDelivery(delivery)
        "Delivery asignado"
    }
    fun saveCustomer(customer: RestaurantCustomer, onDone: (() -> Unit)? = null) = launchAction {
        require(activePlan().customerManagementEnabled) { "La agenda de clientes está disponible en los planes mensuales" }
        repo.saveCustomer(customer)
        onDone?.invoke()
        "Cliente guardado"
    }
    fun deleteCustomer(customer: RestaurantCustomer) = launchAction {
        require(activePlan().customerManagementEnabled) { "La agenda de clientes está disponible en los planes mensuales" }
        repo.deleteCustomer(customer)
        "Cliente eliminado"
    }
    /**
     * The printer target must be KITCHEN, CASHIER or NONE, and the print permission is checked
     * only for a real target. The ticket number is padded to two digits, so 5 shows as 05. A
     * failed or timed-out 12-second print only changes the message.
     */
    fun createPedidosYaSale(
        lines: List<OrderLine>,
        customer: RestaurantCustomer?,
        notes: String,
        printerTarget: PrinterTarget,
        onDone: (() -> Unit)? = null
    ) = launchAction {
        require(activePlan().pedidosYaEnabled) { "Pedidos Ya está disponible desde el plan Intermedio" }
        require(printerTarget in setOf(PrinterTarget.KITCHEN, PrinterTarget.CASHIER, PrinterTarget.NONE)) {
            "Selecciona Cocina, Caja o No imprimir"
        }
        require(printerTarget == PrinterTarget.NONE || activePlan().printingEnabled) { "La impresión requiere un plan habilitado" }
        val order = repo.createPedidosYaSale(lines, customer, notes)
        _lastReceipt.value = order
        onDone?.invoke()
        val printRequired = printerTarget != PrinterTarget.NONE
        // A failed or timed-out print does not undo the sale; it only changes the message.
        val printFailed = if (printRequired) {
            runCatching { withTimeout(12_000) { printOrderTicket(order, printerTarget) } }.isFailure
        } else false
        val ticket = order.channelSequence.toString().padStart(2, '0')
        when {
            printFailed -> "PEDIDO $ticket registrado. No se pudo imprimir; la venta no se perdió."
            !printRequired -> "PEDIDO $ticket registrado sin impresión por %.2f".format(order.total)
            else -> "PEDIDO $ticket registrado e impreso por %.2f".format(order.total)
        }
    }

    /**
     * Prints the ticket with the printer settings and profile current at call time.
     */
    private suspend fun printOrderTicket(order: RestaurantOrder, target: PrinterTarget) {
        printer.printOrder(order, target, printers.value, restaurantProfile.value)
    }
    fun saveSubscriptionPlan(plan: PlanDefinition) = launchAction { subscriptions.savePlan(plan); "Plan ${plan.displayName} actualizado" }

    /**
     * Forwards every parameter to the repository. The message depends only on the manual-control
     * and enabled flags.
     */
    fun updateRestaurantLicense(
        restaurantId: String,
        plan: SubscriptionPlan,
        status: LicenseStatus,
        enabled: Boolean,
        days: Int,
        manualControl: Boolean,
        recordPayment: Boolean,
        amount: Double,
        reference: String
    ) = launchAction {
        subscriptions.updateLicense(
            restaurantId,
            plan,
            status,
            enabled,
            days,
            manualControl,
            recordPayment,
            amount,
            reference
        )
        when {
            manualControl && enabled -> "Servicio activado manualmente"
            manualControl -> "Servicio suspendido manualmente"
            else -> "Control de licencia devuelto a Google Play"
        }
    }

    /**
     * Grants the given plan for the given number of days; the message repeats the day count as
     * passed.
     */
    fun grantComplimentaryAccess(restaurantId: String, plan: SubscriptionPlan, days: Int) =
        launchAction {
            subscriptions.grantComplimentaryAccess(restaurantId, plan, days)
            "Servicio habilitado sin costo por $days días"
        }

    fun activateDemoAccess(restaurantId: String) = launchAction {
        subscriptions.activateDemoAccess(restaurantId)
        "Cuenta Demo activada por 6 horas"
    }

    /**
     * Only a signed-in ADMIN with a non-blank restaurant id and an Activity can purchase.
     * launchPurchase returns an error text or null, and only a non-null text is shown.
     */
    fun startGooglePlayPurchase(activity: Activity?, plan: SubscriptionPlan) {
        if (_session.value?.role != UserRole.ADMIN) {
            _message.value = "Solo el administrador del restaurante puede contratar un plan"
            return
        }
        val restaurantId = tenantStore.current()?.restaurantId ?: ""
        if (activity == null || restaurantId.isBlank()) {
            _message.value =
                "No se pudo abrir Google Play. Inicia sesión nuevamente e inténtalo"
            return
        }
        playBilling.launchPurchase(activity, plan, restaurantId)?.let { error ->
            _message.value = error
        }
    }

    /**
     * Resyncs owned purchases silently for admins; other roles do nothing.
     */
    fun syncGooglePlayPurchases() {
        if (_session.value?.role == UserRole.ADMIN) {
            playBilling.syncOwnedPurchases(false)
        }
    }

    /**
     * Called by the billing client for each purchase. With a manual override the license stays
     * under super-admin control. Otherwise the plan display name is preferred, then the plan code,
     * then a generic message.
     */
    private fun verifyGooglePlayPurchase(purchase: GooglePlayPurchase) = launchAction {
        val result = subscriptions.verifyGooglePlayPurchase(purchase)
        if (result["manualOverride"] == true) {
            "Compra verificada; el Super Admin mantiene el control manual de esta licencia"
        } else {
            val planName =
                result["planDisplayName"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: result["plan"]?.toString().orEmpty()
            if (planName.isBlank()) {
                "Suscripción verificada y activada por Google Play"
            } else {
                "Suscripción $planName verificada y activada por Google Play"
            }
        }
    }

    /**
     * FREE-level plans may export only "daily" (case-insensitive). Any period string that rangeFor
     * does not recognise falls back to today's range.
     */
    fun exportSales(period: String) = launchAction {
        require(activePlan().extendedReportsEnabled || period.equals("daily", ignoreCase = true)) {
            "La versión Free incluye únicamente el reporte del día"
        }
        val (from, to, label) = rangeFor(period)
        val uri =
            reports.salesPdf(
                label,
                repo.salesSummary(from, to, true),
                repo.bestSellingProducts(from, to)
            )
        _lastPdf.value = uri
        // When Drive upload is possible, the report is queued and the message mentions Drive;
        // otherwise the local PDF is still opened.
        if (queueDriveReport(uri)) {
            "PDF descargado y listo para visualizar. Después puedes copiarlo a Drive."
        } else {
            "PDF descargado; abriendo el visor"
        }
    }

    fun exportClosurePdf(closure: DailyClosure) = launchAction {
        val uri = reports.closurePdf(closure)
        _lastPdf.value = uri
        if (queueDriveReport(uri)) {
            "PDF de cierre descargado y listo para visualizar. Después puedes copiarlo a Drive."
        } else {
            "PDF de cierre descargado; abriendo el visor"
        }
    }

    /**
     * The Excel file is not set as lastPdf, so no viewer opens; it can still be queued for Drive.
     */
    fun exportClosureExcel(closure: DailyClosure) = launchAction {
        val uri = reports.closureExcel(closure)
        if (queueDriveReport(uri)) {
            "Excel de cierre guardado. Confirma para copiarlo a Drive."
        } else {
            "Excel de cierre guardado en Descargas/MiRestaurante"
        }
    }

    /**
     * Keeps today's rows: delivered ones by deliveredAt, cancelled ones never, all others by
     * assignedAt. Only the caller's own rows are kept unless allRestaurant is set.
     */
    fun exportDelivery(allRestaurant: Boolean = false) = launchAction {
        val user = requireNotNull(_session.value)
        val (from, to, _) = rangeFor("daily")
        val rows =
            deliveries.value
                .filter {
                    when (it.status) {
                        DeliveryStatus.DELIVERED ->
                            it.deliveredAt in from..to
                        DeliveryStatus.CANCELLED -> false
                        else -> it.assignedAt in from..to
                    }
                }
                .let { list ->
                    if (allRestaurant) list else list.filter { it.assignedUid == user.uid }
                }
        val uri = reports.deliveryPdf(user.displayName, rows, allRestaurant)
        _lastPdf.value = uri
        // Only an ADMIN exporting the whole restaurant can queue the report for Drive, and
        // queueDriveReport is not called otherwise.
        if (allRestaurant && user.role == UserRole.ADMIN && queueDriveReport(uri)) {
            "Reporte Delivery descargado y listo para visualizar. Después puedes copiarlo a Drive."
        } else {
            "Reporte Delivery descargado; abriendo el visor"
        }
    }

    /**
     * Demo mode and non-admins get the availability message. Admins below Premium get the plan
     * message.
     */
    fun requestDriveDataBackup() {
        if (!AppConfig.demoMode && _session.value?.role == UserRole.ADMIN) {
            if (!activePlan().driveBackupEnabled) {
                _message.value = "El respaldo en Drive está disponible en el plan Premium"
                return
            }
            queueDriveDataBackup()
        } else {
            _message.value = "Drive está disponible para el Administrador en modo producción"
        }
    }

    /**
     * Copies and clears the pending work before launching, so a second token delivery finds
     * nothing and returns. Without pending work the token is ignored.
     */
    fun completeDriveAuthorization(accessToken: String) {
        val work = pendingDriveWork ?: return
        val report = pendingDriveReport
        clearPendingDriveWork()
        launchAction {
            val profile = requireNotNull(_session.value)
            val result = when (work) {
                DriveWork.DATA_BACKUP -> driveBackup.backupRestaurantData(profile, accessToken)
                DriveWork.REPORT_UPLOAD -> driveBackup.backupReport(
                    profile,
                    requireNotNull(report) { "No se encontró el reporte pendiente" },
                    accessToken
                )
            }
            // Marked as linked only after a successful upload; a failure leaves the previous
            // value.
            _driveLinked.value = true
            if (result.hiddenAppData) {
                "Respaldo de datos guardado en Drive"
            } else {
                "${result.fileName} guardado en la carpeta del restaurante en Drive"
            }
        }
    }

    /**
     * Drops the queued job; the local file was already saved and stays in place.
     */
    fun cancelDriveAuthorization() {
        clearPendingDriveWork()
        _message.value =
            "El archivo local se conservó; la copia en Drive quedó pendiente"
    }

    fun driveAuthorizationFailed(reason: String) {
        clearPendingDriveWork()
        _message.value = userFacingMessage(
            IllegalStateException(reason.ifBlank { "No se pudo autorizar Google Drive" })
        )
    }
    /**
     * Synchronous snapshot for the given period, read straight from the repository.
     */
    fun salesSummary(period: String): SalesSummary {
        val (start, end, _) = rangeFor(period)
        return repo.salesSummary(start, end, true)
    }
    /**
     * Filters closures by closedAt within the period and sorts them oldest first.
     */
    fun closuresFor(period: String): List<DailyClosure> {
        val (start, end, _) = rangeFor(period)
        return closures.value.filter { it.closedAt in start..end }.sortedBy { it.closedAt }
    }
    fun bestSellingProducts(period: String): BestSellingProductsReport {
        val (start, end, _) = rangeFor(period)
        return repo.bestSellingProducts(start, end)
    }
    /**
     * A closed register gives an empty summary. An openedAt of 0 becomes 1, so the range starts at
     * 1 ms.
     */
    fun cashSummary(): SalesSummary {
        val state = cashRegister.value
        return if (!state.isOpen) SalesSummary() else repo.salesSummary(state.openedAt.coerceAtLeast(1L), System.currentTimeMillis(), false)
    }

    /**
     * Ranges start at local midnight of today, this week's Monday, the first of the month or 1
     * January, and end now. Unknown periods count as daily. Example: on a Sunday, weekly starts at
     * the previous Monday, because with(DayOfWeek.MONDAY) stays inside the Monday-based week.
     */
    private fun rangeFor(period: String): Triple<Long, Long, String> {
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        val start = when (period.lowercase()) { "weekly" -> now.with(DayOfWeek.MONDAY).toLocalDate().atStartOfDay(zone); "monthly" -> now.withDayOfMonth(1).toLocalDate().atStartOfDay(zone); "annual" -> now.withDayOfYear(1).toLocalDate().atStartOfDay(zone); else -> now.toLocalDate().atStartOfDay(zone) }
        val label = when (period.lowercase()) { "weekly" -> "Ventas semanales"; "monthly" -> "Ventas mensuales"; "annual" -> "Ventas anuales"; else -> "Ventas del día" }
        return Triple(start.toInstant().toEpochMilli(), now.toInstant().toEpochMilli(), label)
    }

    /**
     * Passes the assignment id as an extra and starts the service as a foreground service, as
     * required for background location on newer Android versions.
     */
    private fun startDeliveryTracking(assignmentId: String) {
        val intent = Intent(getApplication(), DeliveryLocationService::class.java).putExtra(DeliveryLocationService.EXTRA_ASSIGNMENT_ID, assignmentId)
        ContextCompat.startForegroundService(getApplication(), intent)
    }

    /**
     * Order matters: demo preparation, then publishing the session and tenant, then starting
     * subscriptions, then a best-effort catalog refresh outside demo mode. Only after that are the
     * role-specific steps decided.
     */
    internal suspend fun startSession(profile: UserProfile) {
        if (AppConfig.demoMode) subscriptions.prepareDemoSession()

        _session.value = profile
        _tenant.value = tenantStore.current()
        subscriptions.start(profile)

        if (!AppConfig.demoMode) runCatching { BackendApi.call("refreshPlanCatalog") }
        // A super admin must change the password when the profile demands it, or in demo mode when
        // the local store does.
        _superAdminPasswordChangeRequired.value = profile.role == UserRole.SUPER_ADMIN &&
            (profile.mustChangePassword || AppConfig.demoMode && LocalStore(getApplication()).requiresSuperAdminPasswordChange(profile))

        if (profile.role != UserRole.SUPER_ADMIN) {
            if (AppConfig.demoMode) subscriptions.recordLocalLogin()
            repo.start(profile)
            _adminAccessSetupRequired.value = auth.requiresLocalAdminAccessSetup(profile)
            if (profile.role == UserRole.ADMIN) {
                val tenant = tenantStore.current()
                val restaurantId = tenant?.restaurantId.orEmpty()
                // Marks the plan offer as due for this entry, then shows onboarding for demo
                // restaurants or whenever the tutorial is not completed.
                if (restaurantId.isNotBlank()) saasExperience.makePlanOfferDueOnEntry(restaurantId)
                // Demo restaurants always go through the tutorial.
                val isDemoRestaurant = restaurantId == "demo-restaurant" ||
                    tenant?.restaurantCode.equals("demo", ignoreCase = true) ||
                    currentLicense.value?.isDemo == true
                _onboardingRequired.value = restaurantId.isNotBlank() &&
                    (isDemoRestaurant || !saasExperience.tutorialCompleted(restaurantId))
                if (!AppConfig.demoMode) {
                    // Outside demo mode, refreshes the subscription (errors ignored) and resyncs
                    // owned purchases silently.
                    runCatching { subscriptions.refreshGooglePlaySubscription() }
                    playBilling.syncOwnedPurchases(notify = false)
                }
            }
            // Device token registration is best-effort for every non-super-admin role.
            runCatching { repo.registerDeviceToken(profile.uid) }
        } else {
            // Super admins have no restaurant repository session. Platform defaults and their
            // device token are synced, each ignoring errors.
            _adminAccessSetupRequired.value = false
            runCatching { subscriptions.syncPlatformDefaults() }
            runCatching { subscriptions.registerSuperAdminDeviceToken(profile.uid) }
        }
    }

    /**
     * With no license the plan is PREMIUM. The catalog entry is preferred, with the built-in
     * definition as fallback. This uses effectivePlan() without the ticker time, unlike the
     * combined flags.
     */
    internal fun activePlan(): PlanDefinition {
        val plan = currentLicense.value?.effectivePlan() ?: SubscriptionPlan.PREMIUM
        return subscriptionPlans.value.firstOrNull { it.id == plan } ?: SubscriptionCatalog.definition(plan)
    }

    fun currentPlanDefinition(): PlanDefinition = activePlan()

    /**
     * Checks in order: country, plan flag, Android 11 (API 30), NFC hardware, NFC enabled,
     * installed app. If the app is missing, it opens the store listing, falls back to the web
     * listing when that fails, and returns false.
     */
    fun openPayPhoneTap(): Boolean {
        if (!restaurantProfile.value.isEcuador) {
            _message.value = "PayPhone está disponible únicamente para restaurantes de Ecuador"
            return false
        }
        if (!payPhoneTapEnabled.value) {
            _message.value = "PayPhone está disponible en los planes Medio y Premium"
            return false
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            _message.value = "PayPhone TAP requiere Android 11 o superior"
            return false
        }
        val context = getApplication<Application>()
        val nfc = NfcAdapter.getDefaultAdapter(context)
        if (nfc == null) {
            _message.value = "Este dispositivo no dispone de NFC para PayPhone TAP"
            return false
        }
        if (!nfc.isEnabled) {
            _message.value = "Activa NFC antes de abrir PayPhone TAP"
            return false
        }
        val launchIntent = context.packageManager.getLaunchIntentForPackage("payPhone_Android.PayPhone_Android")
        if (launchIntent == null) {
            val playIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=payPhone_Android.PayPhone_Android"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val webPlayIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=payPhone_Android.PayPhone_Android"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(playIntent) }
                .onFailure { runCatching { context.startActivity(webPlayIntent) } }
            _message.value = "Instala o actualiza PayPhone para usar cobros NFC"
            return false
        }
        // The application context starts the activity, so the launch intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
        _message.value = "Cobra en PayPhone TAP y regresa para registrar el pago aprobado como tarjeta"
        return true
    }

    /**
     * For Ecuador restaurants the plan offer is shown instead of an error.
     */
    fun showPayPhoneUnavailable() {
        if (!restaurantProfile.value.isEcuador) {
            _message.value = "PayPhone está disponible únicamente para restaurantes de Ecuador"
            return
        }
        showPlanOffer()
    }

    /**
     * Hides the offer for anyone but an ADMIN on a FREE license at the current tick. Otherwise it
     * leaves the offer unchanged until the tutorial is completed, then shows it once
     * saasExperience says it is due.
     */
    internal fun refreshAutomaticPlanOffer(profile: UserProfile?, license: RestaurantLicense?) {
        if (profile?.role != UserRole.ADMIN || license?.effectivePlan(_saasNow.value) != SubscriptionPlan.FREE) {
            _planOfferVisible.value = false
            return
        }
        // Plan offers must never preempt the activation tutorial.
        val restaurantId = tenantStore.current()?.restaurantId.orEmpty()
        if (restaurantId.isBlank() || !saasExperience.tutorialCompleted(restaurantId)) return
        if (!_planOfferVisible.value &&
            saasExperience.shouldShowPlanOffer(restaurantId, _saasNow.value)
        ) {
            _planOfferVisible.value = true
        }
    }


    /**
     * Returns false without queueing in demo mode, for non-admins or when the plan lacks Drive
     * backup. A new request overwrites any queued report upload.
     */
    private fun queueDriveDataBackup(): Boolean {
        val profile = _session.value ?: return false
        if (AppConfig.demoMode || profile.role != UserRole.ADMIN || !activePlan().driveBackupEnabled) return false
        pendingDriveWork = DriveWork.DATA_BACKUP
        pendingDriveReport = null
        _driveAuthorizationRequested.value = true
        return true
    }

    /**
     * Same gate as the data backup. It stores the report Uri so completeDriveAuthorization can
     * upload that file once a token arrives.
     */
    private fun queueDriveReport(uri: android.net.Uri?): Boolean {
        val profile = _session.value ?: return false
        if (AppConfig.demoMode || profile.role != UserRole.ADMIN || !activePlan().driveBackupEnabled) return false
        pendingDriveWork = DriveWork.REPORT_UPLOAD
        pendingDriveReport = uri
        _driveAuthorizationRequested.value = true
        return true
    }

    /**
     * Clears both pending fields together with the request flag, so the UI stops asking for
     * authorization.
     */
    private fun clearPendingDriveWork() {
        pendingDriveWork = null
        pendingDriveReport = null
        _driveAuthorizationRequested.value = false
    }

    /**
     * Runs block on viewModelScope. Its returned string becomes the message, and any Throwable it
     * throws is passed through userFacingMessage, so early return@launchAction texts and thrown
     * messages reach the user the same way.
     */
    private fun launchAction(block: suspend () -> String) {
        viewModelScope.launch {
            _busy.value = true
            try {
                _message.value = block()
            } catch (error: Throwable) {
                _message.value = userFacingMessage(error)
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Collapses whitespace, then replaces blank text, text longer than 180 characters, or text
     * matching the technical pattern with a generic message. Example: "Tu plan permite hasta 10
     * mesas" passes through, while "HTTP 503 from server" matches and is replaced.
     */
    private fun userFacingMessage(error: Throwable): String {
        val raw = (error.message.orEmpty()).trim().replace(Regex("\\s+"), " ")
        if (raw.isBlank()) return "No se pudo completar la acción. Revisa los datos e inténtalo nuevamente."

        // Messages that look technical are replaced by a generic one.
        val technicalPattern = Regex(
            "(?i)" +
                "exception|stack|firebase|firestore|supabase|grpc|socket|timeout|unable|internal|" +
                "function exited|please check logs|check logs|worker|runtime|\\berror\\b|" +
                "failed|failure|unavailable|unauthorized|forbidden|deadline|network|tls|ssl|dns|reauth|" +
                "http\\s*\\d{3}|status\\s*[:=]?\\s*\\d{3}|^[a-z_]+/[a-z0-9_-]+$|" +
                "\\b(code|error)\\s*[:=]\\s*[a-z0-9_-]+"
        )

        return if (technicalPattern.containsMatchIn(raw) || raw.length > 180) {
            "El servicio no pudo completar esta acción. Intenta nuevamente en unos segundos."
        } else {
            raw
        }
    }
    override fun onCleared() {
        playBilling.close()
        super.onCleared()
    }

    /**
     * Chat is active only when profile, tenant and plan flag are all present. On every emission it
     * toggles chat in the repository and reloads the last-read mark, or resets it to 0.
     */
    internal class ChatReadCollector(
        private val scope: CoroutineScope,
        private val viewModel: MainViewModel,
    ) : FlowCollector<Triple<UserProfile?, TenantSession?, Boolean>> {
        override suspend fun emit(
            value: Triple<UserProfile?, TenantSession?, Boolean>,
        ) {
            val (profile, session, chatEnabled) = value

            val active = profile != null && session != null && chatEnabled

            // Outside demo mode an active chat re-registers the device token, ignoring any error.
            if (active && !AppConfig.demoMode) {
                runCatching {
                    viewModel.repo.registerDeviceToken(profile!!.uid)
                }
            }

            viewModel.repo.setTeamChatEnabled(active)

            viewModel._chatLastRead.value =
                if (active) {
                    viewModel.chatReadStore.lastRead(
                        restaurantId = session!!.restaurantId,
                        uid = profile!!.uid
                    )
                } else {
                    0L
                }
        }
    }

    /**
     * A false flag or demo mode clears the SRI cache. Otherwise the configuration is reloaded and,
     * for admins, the invoices too, with any error ignored.
     */
    internal class SriBillingSync(private val scope: CoroutineScope,
        private val viewModel: MainViewModel,) : FlowCollector<Boolean> {
        override suspend fun emit(
        value: Boolean,
    ) {
        if (!value || AppConfig.demoMode) {
            viewModel.sriBilling.clear()
        } else {
            runCatching {
                viewModel.sriBilling.refresh()

                if (viewModel._session.value?.role == UserRole.ADMIN) {
                    viewModel.sriBilling.refreshInvoices()
                }
            }
        }
    }
    }

    /**
     * Only an ADMIN with the feature outside demo mode loads the configuration, ignoring errors.
     * Every other combination resets it to the default.
     */
    internal class WhatsappConfigSync(private val scope: CoroutineScope,
        private val viewModel: MainViewModel,) : FlowCollector<Pair<UserProfile?, Boolean>> {
        override suspend fun emit(
        value: Pair<UserProfile?, Boolean>,
    ) {
        val (profile, enabled) = value

        if (
            profile?.role != UserRole.ADMIN ||
            !enabled ||
            AppConfig.demoMode
        ) {
            viewModel._whatsappAiConfiguration.value =
                WhatsAppAiConfiguration()
        } else {
            runCatching {
                viewModel.refreshWhatsappConfigurationNow()
            }
        }
    }
    }

    /**
     * Only the first four orders of each emission are considered, and only when the feature is on
     * outside demo mode with an enabled kitchen printer. An order already in whatsappPrintJobs is
     * skipped.
     */
    internal class WhatsappPrintCollector(private val viewModel: MainViewModel) :
        FlowCollector<Pair<Boolean, Pair<List<RestaurantOrder>, PrinterSettings>>> {
        override suspend fun emit(
            value: Pair<Boolean, Pair<List<RestaurantOrder>, PrinterSettings>>
        ) {
            val (enabled, work) = value
            if (enabled && !AppConfig.demoMode &&
                work.second.enabledFor(PrinterTarget.KITCHEN).isNotEmpty()
            ) work.first.take(4).forEach { order ->
                if (viewModel.whatsappPrintJobs.add(order.id)) {
                    viewModel.viewModelScope.launch {
                        try {
                            viewModel.processWhatsappPrint(order, work.second)
                        } finally {
                            // The id is removed even after a failure, so a later emission that
                            // still lists the order starts a new claim attempt.
                            viewModel.whatsappPrintJobs.remove(order.id)
                        }
                    }
                }
            }
        }
    }
}
