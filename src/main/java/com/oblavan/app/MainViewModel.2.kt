package com.oblavan.app

import android.app.Application
import android.net.Uri
import android.provider.Settings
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
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderChannel
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppAiConfiguration
import com.oblavan.app.model.WhatsAppOrderDraft
import com.oblavan.app.service.EscPosPrinterManager
import com.oblavan.app.service.GoogleDriveBackupService
import com.oblavan.app.util.ReportGenerator
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val auth = AuthRepository(app)
    private val repo = RestaurantRepository(app)
    private val settingsStore = SettingsStore(app)
    private val printer = EscPosPrinterManager(app)
    private val reports = ReportGenerator(app)
    private val tenantStore = TenantStore(app)
    private val driveBackup = GoogleDriveBackupService(app)
    private val subscriptions = SubscriptionRepository(app)
    private val sriBilling = SriBillingRepository(app)
    private val saasExperience = SaasExperienceStore(app)
    private val chatReadStore = TeamChatReadStore(app)

    private val _session = MutableStateFlow<UserProfile?>(null)
    val session = _session.asStateFlow()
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
     * A blank country code counts as Ecuador, and the initial value is true until the profile
     * emits, so Ecuador-only features are not hidden before the profile loads.
     */
    private val restaurantCountryIsEcuador = restaurantProfile.map { profile ->
        profile.countryCode.isBlank() || profile.countryCode.equals("EC", ignoreCase = true)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val printers = repo.printers
    val cashRegister = repo.cashRegister
    val closures = repo.closures
    val customers = repo.customers
    val chatMessages = repo.chatMessages
    private val _chatSending = MutableStateFlow(false)
    val chatSending = _chatSending.asStateFlow()
    private val _menuAiBusy = MutableStateFlow(false)
    val menuAiBusy = _menuAiBusy.asStateFlow()
    private val _menuAiDraft = MutableStateFlow<List<MenuProduct>>(emptyList())
    val menuAiDraft = _menuAiDraft.asStateFlow()
    private val _menuPhotoBusy = MutableStateFlow<String?>(null)
    val menuPhotoBusy = _menuPhotoBusy.asStateFlow()
    private val _whatsappScreenshotBusy = MutableStateFlow(false)
    val whatsappScreenshotBusy = _whatsappScreenshotBusy.asStateFlow()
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
    private val _whatsappAiConfiguration = MutableStateFlow(WhatsAppAiConfiguration())
    val whatsappAiConfiguration = _whatsappAiConfiguration.asStateFlow()
    val darkMode = settingsStore.darkMode.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()
    private val playBilling = GooglePlayBillingManager(
        context = app,
        onPlanVerified = ::onGooglePlayPlanVerified,
        onMessage = { _message.value = it }
    )
    val googlePlayPrices = playBilling.prices
    val googlePlayBillingReady = playBilling.ready
    private val _lastPdf = MutableStateFlow<Uri?>(null)
    val lastPdf = _lastPdf.asStateFlow()
    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)
    val lastReceipt = _lastReceipt.asStateFlow()
    private val _driveAuthorizationRequested = MutableStateFlow(false)
    val driveAuthorizationRequested = _driveAuthorizationRequested.asStateFlow()
    private val _driveLinked = MutableStateFlow(false)
    val driveLinked = _driveLinked.asStateFlow()
    private val _adminAccessSetupRequired = MutableStateFlow(false)
    val adminAccessSetupRequired = _adminAccessSetupRequired.asStateFlow()
    private val _superAdminPasswordChangeRequired = MutableStateFlow(false)
    val superAdminPasswordChangeRequired = _superAdminPasswordChangeRequired.asStateFlow()
    private val _superAdminBiometricRequired = MutableStateFlow(false)
    val superAdminBiometricRequired = _superAdminBiometricRequired.asStateFlow()
    private val _pendingAdminVerificationRole = MutableStateFlow<UserRole?>(null)
    val pendingAdminVerificationRole = _pendingAdminVerificationRole.asStateFlow()
    private var pendingAdmin: UserProfile? = null
    private var rememberPendingAdmin = false
    /**
     * Null means no license emission has been seen for the current user yet.
     */
    private var hadActiveLicense: Boolean? = null
    private var subscriptionInvalidMessageShown = false
    private var chatPresenceOnline = false
    private val _registrationRestaurantCode = MutableStateFlow<String?>(null)
    val registrationRestaurantCode = _registrationRestaurantCode.asStateFlow()
    private val _registrationStep = MutableStateFlow(0)
    val registrationStep = _registrationStep.asStateFlow()
    private val _discoveredPrinters = MutableStateFlow<List<BluetoothPrinterDevice>>(emptyList())
    val discoveredPrinters = _discoveredPrinters.asStateFlow()
    private val _onboardingRequired = MutableStateFlow(false)
    val onboardingRequired = _onboardingRequired.asStateFlow()
    private val _planOfferVisible = MutableStateFlow(false)
    val planOfferVisible = _planOfferVisible.asStateFlow()
    private val _saasNow = MutableStateFlow(System.currentTimeMillis())
    val saasNow = _saasNow.asStateFlow()
    val internalChatEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow
    ) { license, plans, _ ->
        val plan = plans.firstOrNull { it.id == license.planId }
        // The clock value is ignored, but having it in the combine makes the flag re-evaluate
        // every minute, so a license that passes its end time is noticed without any other change.
        plan?.internalChatAvailable(license, System.currentTimeMillis()) ?: false
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val sriInvoicingEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow,
        restaurantCountryIsEcuador
    ) { license, plans, _, isEcuador ->
        val plan = plans.firstOrNull { it.id == license.planId }
        isEcuador && (plan?.sriInvoicingIncluded(license, System.currentTimeMillis()) ?: false)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val payPhoneTapEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow,
        restaurantCountryIsEcuador
    ) { license, plans, _, isEcuador ->
        val plan = plans.firstOrNull { it.id == license.planId }
        isEcuador && (plan?.payPhoneTapAvailable(license, System.currentTimeMillis()) ?: false)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val pedidosYaEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow
    ) { license, plans, _ ->
        val plan = plans.firstOrNull { it.id == license.planId }
        plan?.pedidosYaAvailable(license, System.currentTimeMillis()) ?: false
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val whatsappAiEnabled = combine(
        currentLicense,
        subscriptionPlans,
        _saasNow
    ) { license, plans, _ ->
        val plan = plans.firstOrNull { it.id == license.planId }
        plan?.whatsappAiAvailable(license, System.currentTimeMillis()) ?: false
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val activeWhatsappOrders = orders.map { allOrders ->
        allOrders
            .filter { order ->
                order.channel == OrderChannel.WHATSAPP_AI &&
                    order.status !in setOf(OrderStatus.DELIVERED, OrderStatus.CANCELLED)
            }
            .sortedBy { order -> order.createdAt }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeReservations = orders.map { allOrders ->
        allOrders
            .filter { order ->
                order.channel == OrderChannel.RESERVATION &&
                    order.status !in setOf(OrderStatus.DELIVERED, OrderStatus.CANCELLED)
            }
            .sortedBy { order -> order.reservationTime ?: order.createdAt }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeChatMessages = combine(
        repo.chatMessages,
        _saasNow
    ) { messages, now ->
        val cutoff = now - 3 * 24 * 60 * 60 * 1000L
        messages.filter { message -> message.createdAt >= cutoff }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _chatLastRead = MutableStateFlow(0L)
    val unreadChatCount = combine(
        activeChatMessages,
        _chatLastRead,
        _session
    ) { messages, lastRead, currentSession ->
        val cutoff = if (lastRead > 0L) lastRead else (currentSession?.takeIf(UserProfile::active)?.createdAt ?: 0L)
        messages.count { message ->
            message.createdAt > cutoff &&
                message.senderUserId != currentSession?.id &&
                !message.systemEvent
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val accessibleTables = combine(
        repo.tables,
        currentLicense,
        _saasNow
    ) { allTables, license, now ->
        val plan = subscriptionPlans.value.firstOrNull { it.id == license.planId }
        // A license that cannot operate, or a plan id missing from the list, caps the restaurant
        // at 4 tables.
        val maximum = if (license.canOperate(now)) {
            plan?.tableLimit ?: 4
        } else {
            4
        }

        // Sorting by number before the cap means the lowest-numbered tables are the ones kept.
        allTables
            .sortedBy { table -> table.number }
            .take(maximum)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val whatsappPrintJobs = mutableSetOf<String>()

    // Falls back to a package-based id when the device reports no Android id.
    private val whatsappPrinterDeviceId = Settings.Secure.getString(app.contentResolver, "android_id")
        .orEmpty()
        .ifBlank { "android-${app.packageName}" }

    /**
     * Billing starts first so plan prices and verification callbacks are available as soon as the
     * screens read them.
     */
    init {
        playBilling.start()
        viewModelScope.launch {
            combine(
                session,
                currentLicense
            ) { profile, license ->
                profile to license
            }.collect { (profile, license) ->
                if (profile == null || profile.isSuperAdmin) {
                    hadActiveLicense = null
                    subscriptionInvalidMessageShown = false
                    return@collect
                }

                val now = System.currentTimeMillis()
                val operational = license.canOperate(now)
                val previous = hadActiveLicense

                // The status message is shown once per non-operational run, but the audit event
                // and the admin disabling repeat on every emission while the license stays
                // inactive.
                if (!operational) {
                    if (!subscriptionInvalidMessageShown) {
                        _message.value = license.statusMessage(now)
                        subscriptionInvalidMessageShown = true
                    }

                    if (profile.active) {
                        repo.writeAuditEvent(
                            actor = profile,
                            action = "Suscripción no operativa",
                            detail = "${license.statusMessage(now)} Plan actual: ${license.planName}."
                        )
                    }

                    repo.disableRemoteAdminsByLicense(
                        message = license.statusMessage(now)
                    )
                } else {
                    subscriptionInvalidMessageShown = false

                    // This only runs after a non-operational emission was seen for this user, not
                    // on the first emission (null), so a license that is already active at login
                    // shows no reactivation message.
                    if (previous == false) {
                        repo.reactivateRemoteAdminsByLicense()
                        _message.value = "Cuenta reactivada. Se restablecieron las sesiones administrativas."
                    }
                }

                hadActiveLicense = operational
            }
        }

        viewModelScope.launch {
            combine(
                session,
                tenant,
                internalChatEnabled
            ) { profile, selectedTenant, enabled ->
                Triple(profile, selectedTenant, enabled)
            }.collect { (profile, selectedTenant, enabled) ->
                if (profile == null || !selectedTenant.isReady || !enabled) {
                    // Offline is sent only if this view model had marked the user online, so
                    // logged-out starts send no offline call.
                    if (chatPresenceOnline) {
                        repo.markRemoteChatOffline()
                        chatPresenceOnline = false
                    }
                    return@collect
                }

                chatPresenceOnline = true
                // Heartbeat runs beside the collector so later session changes are still received.
                launch {
                    // The heartbeat stops once presence is turned off, the session user changes,
                    // or the session becomes inactive.
                    while (chatPresenceOnline && session.value?.id == profile.id && session.value?.active == true) {
                        repo.markRemoteChatOnline(
                            userId = profile.id,
                            terminalName = profile.name,
                            role = profile.role.label
                        )
                        // The online mark is refreshed every minute while the loop holds.
                        delay(60_000L)
                    }
                }
            }
        }

        viewModelScope.launch {
            combine(
                session,
                sriInvoicingEnabled
            ) { profile, enabled -> profile to enabled }
                .distinctUntilChanged()
                .collect { (profile, enabled) ->
                    if (profile != null && enabled) {
                        launch {
                            repo.pullRestaurantInvoices(
                                restaurantId = profile.restaurantId,
                                tenantSlug = profile.tenantSlug
                            )
                                .onFailure {
                                    _message.value =
                                        it.message
                                            ?: "No se pudo sincronizar el historial SRI."
                                }
                        }
                    }
                }
        }

        viewModelScope.launch {
            combine(
                session,
                whatsappAiEnabled
            ) { profile, enabled -> profile to enabled }
                .distinctUntilChanged()
                .collect { (profile, enabled) ->
                    if (profile != null && enabled && profile.role != UserRole.KITCHEN) {
                        launch {
                            repo.pullWhatsAppAiConfiguration()
                                .onFailure {
                                    _message.value =
                                        it.message
                                            ?: "No se pudo sincronizar la configuración de WhatsApp AI."
                                }
                        }
                    } else {
                        _whatsappAiConfiguration.value = WhatsAppAiConfiguration()
                    }
                }
        }

        viewModelScope.launch {
            combine(
                session,
                whatsappAiEnabled,
                orders,
                printers,
                _saasNow
            ) { sessionProfile, enabled, allOrders, printerList, _ ->
                Triple(sessionProfile, enabled, allOrders) to (printerList to System.currentTimeMillis())
            }.collect { (state, printerState) ->
                val (sessionProfile, enabled, allOrders) = state
                val (printerList, now) = printerState
                // Kitchen sessions skip plan offers, order notifications and remote printing.
                if (sessionProfile == null || sessionProfile.role == UserRole.KITCHEN) {
                    return@collect
                }

                refreshAutomaticPlanOffer(sessionProfile, currentLicense.value)
                allOrders.forEach { order ->
                    notifyPublicCommercialOrder(order)
                }

                // A remote print batch is handled only when its sequence is newer than the last
                // applied one and it was created within 10 minutes (600,000 ms). Older batches are
                // left unapplied.
                if (!enabled ||
                    !sessionProfile.cashAccess ||
                    printerList.sequence <= printerList.appliedAiRemoteSequence ||
                    now - printerList.aiRemoteSequenceCreatedAt > 10 * 60 * 1000L
                ) {
                    return@collect
                }

                // The pending job ids are copied, and the copy is what gets handed to the print
                // step.
                val remainingPrintJobs = whatsappPrintJobs.toMutableSet()
                val described = allOrders.filter { it.channel == OrderChannel.WHATSAPP_AI }
                // An order already pending a print job is preferred. Otherwise the first WhatsApp
                // AI order that is not cancelled or rejected is used. With neither, the sequence
                // stays unapplied.
                val orderToPrint = (
                    described.firstOrNull { it.id in remainingPrintJobs }
                        ?: described.firstOrNull {
                            it.status !in setOf(
                                OrderStatus.CANCELLED,
                                OrderStatus.REJECTED
                            )
                        }
                        ?: return@collect
                    )

                // The sequence is marked applied before printing, so the printer-settings emission
                // this write causes fails the sequence check instead of printing twice.
                repo.updatePrinterSettings(
                    printerList.copy(
                        appliedAiRemoteSequence = printerList.sequence
                    )
                )

                repo.writeAuditEvent(
                    actor = sessionProfile,
                    action = "Jobs remotos de impresión WhatsApp procesados",
                    detail = "secuencia remota=${printerList.sequence}, pedido=${orderToPrint.publicOrderNumber ?: orderToPrint.ticketNumber}"
                )

                printOrEnqueueWhatsApp(
                    sessionProfile,
                    orderToPrint,
                    remainingPrintJobs
                )
            }
        }

        viewModelScope.launch {
            // This one-minute tick drives every clock-dependent flow above and rechecks the
            // automatic plan offer.
            while (true) {
                _saasNow.value = System.currentTimeMillis()
                refreshAutomaticPlanOffer(
                    user = _session.value,
                    license = currentLicense.value
                )
                delay(60_000L)
            }
        }
        viewModelScope.launch {
            _busy.value = true
            try {
                // Remembered admins must pass the biometric check before their session starts.
                auth.restoreRememberedProfile()?.also { profile ->
                    if (profile.role in setOf(UserRole.SUPER_ADMIN, UserRole.ADMIN)) {
                        // A remembered admin or super admin is held as pending with the biometric
                        // prompt raised; no session starts until verification.
                        pendingAdmin = profile
                        rememberPendingAdmin = true
                        _pendingAdminVerificationRole.value = profile.role
                        _superAdminBiometricRequired.value = true
                    } else {
                        startSession(profile)
                    }
                }
            } finally {
                // Busy is cleared even when restoring the remembered profile throws.
                _busy.value = false
            }
        }
    }
}
