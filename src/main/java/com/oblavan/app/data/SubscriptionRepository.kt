/*
 * Keeps the subscription data (plan catalogue, restaurant accounts and licences, payments,
 * platform events and platform users) in read-only StateFlows that other code observes. start
 * chooses the source: in demo mode it reads everything once from LocalSubscriptionStore; otherwise
 * it attaches Firestore snapshot listeners whose callbacks convert documents with the private
 * DocumentSnapshot mappers and overwrite the flows. Super admins listen to whole collections,
 * while other roles listen only to their own restaurant document and its payments. Write methods
 * in demo mode edit the local store and the flows directly; otherwise they send a named BackendApi
 * call and leave the listeners to deliver the result. start calls stop first, so listeners from an
 * earlier session never keep writing into the flows.
 */
package com.oblavan.app.data

import android.content.Context
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.PaymentProvider
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.PlatformActivityEvent
import com.oblavan.app.model.PlatformUserAccount
import com.oblavan.app.model.RestaurantAccount
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.SubscriptionCatalog
import com.oblavan.app.model.SubscriptionPayment
import com.oblavan.app.model.SubscriptionPaymentStatus
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/**
 * Only the application context is kept, so the repository does not hold on to the Context it was
 * built with. The stores below share that context.
 */
class SubscriptionRepository(context: Context) {
    private val appContext = context.applicationContext
    private val tenantStore = TenantStore(appContext)
    private val local = LocalSubscriptionStore(appContext)
    /**
     * Holds every registration added by start. stop removes each one and empties the list, and it
     * is the only place registrations are released.
     */
    private val listeners = mutableListOf<ListenerRegistration>()

    /**
     * Starts with the catalogue defaults, so plans has a value before any snapshot arrives. stop
     * does not reset this flow, so the last catalogue survives between sessions.
     */
    private val _plans = MutableStateFlow(SubscriptionCatalog.defaults)
    val plans: StateFlow<List<PlanDefinition>> = _plans.asStateFlow()

    private val _restaurants = MutableStateFlow<List<RestaurantAccount>>(emptyList())
    val restaurants: StateFlow<List<RestaurantAccount>> = _restaurants.asStateFlow()

    private val _payments = MutableStateFlow<List<SubscriptionPayment>>(emptyList())
    val payments: StateFlow<List<SubscriptionPayment>> = _payments.asStateFlow()

    /**
     * Stays null for super admins, before the restaurant document first arrives, and when that
     * document does not exist.
     */
    private val _currentLicense = MutableStateFlow<RestaurantLicense?>(null)
    val currentLicense: StateFlow<RestaurantLicense?> = _currentLicense.asStateFlow()
    private val _platformEvents = MutableStateFlow<List<PlatformActivityEvent>>(emptyList())
    val platformEvents: StateFlow<List<PlatformActivityEvent>> = _platformEvents.asStateFlow()

    private val _platformUsers = MutableStateFlow<List<PlatformUserAccount>>(emptyList())
    val platformUsers: StateFlow<List<PlatformUserAccount>> = _platformUsers.asStateFlow()

    /**
     * Fills the flows for the given profile. Later calls replace the previous session, because the
     * first step tears it down.
     */
    fun start(profile: UserProfile) {
        // Removing old listeners first keeps callbacks from a previous profile or tenant from
        // overwriting the new session's flows.
        stop()
        if (AppConfig.demoMode) {
            _plans.value = local.loadPlans()
            _restaurants.value = local.loadRestaurants()
            _payments.value = local.loadPayments()
            _platformEvents.value = local.loadEvents()
            // Only non-super-admin roles get a licence: the first locally stored restaurant's
            // licence, or null when none are stored. The super admin branch leaves platformUsers
            // empty.
            _currentLicense.value = if (profile.role != UserRole.SUPER_ADMIN) {
                local.loadRestaurants().firstOrNull()?.license
            } else null
            return
        }

        val db = FirebaseFirestore.getInstance()
        // When the listener reports an error the snapshot is null, the list comes out empty, and
        // the catalogue defaults are published. Stored plans are sorted by SubscriptionPlan
        // declaration order, not by price or name.
        listeners += db.collection("subscriptionPlans").addSnapshotListener { snapshot, _ ->
            val plans = snapshot?.documents?.map { it.toPlan() }.orEmpty()
            _plans.value = if (plans.isEmpty()) SubscriptionCatalog.defaults else plans.sortedBy { it.id.ordinal }
        }

        if (profile.role == UserRole.SUPER_ADMIN) {
            // Users are grouped by restaurantCode and ordered by username within each group. An
            // error snapshot empties the list.
            listeners += db.collection("users").addSnapshotListener { snapshot, _ ->
                _platformUsers.value = snapshot?.documents?.map { it.toPlatformUserAccount() }
                    ?.sortedWith(compareBy<PlatformUserAccount> { it.restaurantCode }.thenBy { it.username }).orEmpty()
            }
            // Names are lowercased with Locale.ROOT, so ordering ignores case and does not change
            // with the device language.
            listeners += db.collection("restaurants").addSnapshotListener { snapshot, _ ->
                _restaurants.value = snapshot?.documents?.map { it.toRestaurantAccount() }
                    ?.sortedBy { it.name.lowercase(Locale.ROOT) }.orEmpty()
            }
            listeners += db.collection("subscriptionPayments").addSnapshotListener { snapshot, _ ->
                _payments.value = snapshot?.documents?.map { it.toPayment() }
                    ?.sortedByDescending { it.createdAt }.orEmpty()
            }
            // orderBy plus limitToLast(100) fetches only the 100 most recent events by createdAt.
            // They are then re-sorted newest first for display.
            listeners += db.collection("platformEvents")
                .orderBy("createdAt")
                .limitToLast(100)
                .addSnapshotListener { snapshot, _ ->
                    _platformEvents.value = snapshot?.documents?.map { it.toPlatformEvent() }
                        ?.sortedByDescending { it.createdAt }.orEmpty()
                }
        } else {
            // The tenant session for this uid supplies the restaurantId that scopes both listeners
            // below.
            val session = tenantStore.requireFor(profile.uid)
            listeners += db.collection("restaurants").document(session.restaurantId)
                .addSnapshotListener { snapshot, _ ->
                    _currentLicense.value = snapshot?.takeIf { it.exists() }?.toLicense()
                }
            // The query returns only this restaurant's payments. Firestore is not asked for an
            // order, so they are sorted newest first here.
            listeners += db.collection("subscriptionPayments")
                .whereEqualTo("restaurantId", session.restaurantId)
                .addSnapshotListener { snapshot, _ ->
                    _payments.value = snapshot?.documents?.map { it.toPayment() }
                        ?.sortedByDescending { it.createdAt }.orEmpty()
                }
        }
    }

    /**
     * Demo-only housekeeping that works on the local store and never on the flows. The next start
     * or recordLocalLogin reads its result.
     */
    fun prepareDemoSession() {
        if (!AppConfig.demoMode) return
        val now = System.currentTimeMillis()
        val accounts = local.loadRestaurants()
        val demoAccount = accounts.firstOrNull { it.isDemo } ?: return
        // A period end of 0 means no active demo, so it never counts as expired. For example, with
        // end 1_000 and now 1_500 the demo is expired; with end 0 nothing happens.
        val expired = demoAccount.license.currentPeriodEnd > 0L && demoAccount.license.currentPeriodEnd <= now
        if (expired) {
            // Clears the local operational data before the licence is suspended, so a new demo
            // activation starts from an empty workspace.
            LocalStore(appContext).resetDemoOperation()
            // Every account flagged isDemo is reset, not only the one found above. Zeroing the
            // period end means later calls see end 0 and skip the reset.
            val resetAccounts = accounts.map { account ->
                if (!account.isDemo) return@map account
                account.copy(
                    license = account.license.copy(
                        status = LicenseStatus.SUSPENDED,
                        accessEnabled = false,
                        currentPeriodStart = 0L,
                        currentPeriodEnd = 0L,
                        trialEndsAt = 0L,
                        updatedAt = now
                    )
                )
            }
            // Only persisted; the flows keep their old values until they are reloaded.
            local.saveRestaurants(resetAccounts)
        }
    }

    /**
     * Resets every flow except _plans to empty or null.
     */
    fun stop() {
        listeners.forEach { it.remove() }
        listeners.clear()
        _restaurants.value = emptyList()
        _payments.value = emptyList()
        _currentLicense.value = null
        _platformEvents.value = emptyList()
        _platformUsers.value = emptyList()
    }

    /**
     * Outside demo mode, the backend writes the platform defaults. The listeners then pick up any
     * resulting document changes.
     */
    suspend fun syncPlatformDefaults() {
        if (AppConfig.demoMode) {
            return
        }
        BackendApi.call("syncPlatformDefaults")
    }

    /**
     * The check throws IllegalArgumentException before any backend call for the owner role, in
     * both modes. There is no demo-mode branch here.
     */
    suspend fun setPlatformUserEnabled(user: PlatformUserAccount, enabled: Boolean) {
        require(user.role != UserRole.SUPER_ADMIN) { "La cuenta propietaria se administra desde Seguridad" }
        BackendApi.call(
            "setPlatformUserEnabled",
            mapOf("uid" to user.uid, "enabled" to enabled)
        )
    }

    /**
     * Accounts whose canResetPin is false are rejected locally with the message shown, without
     * contacting the backend.
     */
    suspend fun resetPlatformUserPin(user: PlatformUserAccount, temporaryPin: String) {
        require(user.canResetPin) { "Esta cuenta no utiliza PIN administrado por la aplicación" }
        BackendApi.call(
            "resetPlatformUserPin",
            mapOf("uid" to user.uid, "temporaryPin" to temporaryPin)
        )
    }

    /**
     * In demo mode, the plan with the same id is replaced (or the new plan is added) and the list
     * is re-sorted by enum order. It is then persisted and published. Live changes reach plans
     * only through the snapshot listener.
     */
    suspend fun savePlan(definition: PlanDefinition) {
        if (AppConfig.demoMode) {
            val updated = (_plans.value.filterNot { it.id == definition.id } + definition)
                .sortedBy { it.id.ordinal }
            local.savePlans(updated)
            _plans.value = updated
            return
        }
        // The plan is sent by its enum name. Every feature flag and limit is sent each time, so
        // the backend receives the full definition rather than a patch.
        BackendApi.call(
            "updateSubscriptionPlan",
            mapOf(
                "plan" to definition.id.name,
                "displayName" to definition.displayName,
                "monthlyPrice" to definition.monthlyPrice,
                "maxUsers" to definition.maxUsers,
                "maxTables" to definition.maxTables,
                "deliveryEnabled" to definition.deliveryEnabled,
                "pedidosYaEnabled" to definition.pedidosYaEnabled,
                "wifiPrintingEnabled" to definition.wifiPrintingEnabled,
                "driveBackupEnabled" to definition.driveBackupEnabled,
                "sriInvoicingEnabled" to definition.sriInvoicingEnabled,
                "payPhoneTapEnabled" to definition.payPhoneTapEnabled,
                "whatsappAiEnabled" to definition.whatsappAiEnabled,
                "menuEditingEnabled" to definition.menuEditingEnabled,
                "internalChatEnabled" to definition.internalChatEnabled,
                "userManagementEnabled" to definition.userManagementEnabled,
                "customerManagementEnabled" to definition.customerManagementEnabled,
                "printingEnabled" to definition.printingEnabled,
                "extendedReportsEnabled" to definition.extendedReportsEnabled,
                "active" to definition.active
            )
        )
    }

    /**
     * Sets a restaurant's plan, status and access for a period of the given number of days from
     * now.
     */
    suspend fun updateLicense(
        restaurantId: String,
        plan: SubscriptionPlan,
        status: LicenseStatus,
        enabled: Boolean,
        days: Int = 30,
        manualControl: Boolean = true,
        recordPayment: Boolean = false,
        amount: Double = 0.0,
        reference: String = ""
    ) {
        // Both checks run in demo and live modes. Ranges are inclusive, and a NaN amount fails
        // because it is not in any range.
        require(days in 1..366) { "La vigencia debe estar entre 1 y 366 días" }
        require(amount in 0.0..10000.0) { "El importe de la transferencia no es válido" }
        if (AppConfig.demoMode) {
            val now = System.currentTimeMillis()
            // Only the account with a matching restaurantId changes. An unknown id leaves the list
            // as it was, but it is still saved. recordPayment, amount and reference have no effect
            // in this branch.
            val updated = _restaurants.value.map { account ->
                if (account.restaurantId != restaurantId) return@map account
                // The period runs from now for days × 86_400_000 ms. For example, 30 days gives
                // now + 2_592_000_000. The Int × Long product is a Long, so 366 days cannot
                // overflow. manualControl false marks the licence as managed by Google Play.
                account.copy(
                    license = account.license.copy(
                        plan = plan,
                        status = status,
                        accessEnabled = enabled,
                        currentPeriodStart = now,
                        currentPeriodEnd = now + days * 86_400_000L,
                        updatedAt = now,
                        managedBy = if (manualControl) PaymentProvider.MANUAL else PaymentProvider.GOOGLE_PLAY,
                        manualOverride = manualControl
                    )
                )
            }
            local.saveRestaurants(updated)
            _restaurants.value = updated
            return
        }
        // The reference is trimmed before sending. The backend decides whether a payment record is
        // created.
        BackendApi.call(
            "setRestaurantLicense",
            mapOf(
                "restaurantId" to restaurantId,
                "plan" to plan.name,
                "status" to status.name,
                "enabled" to enabled,
                "days" to days,
                "manualControl" to manualControl,
                "recordPayment" to recordPayment,
                "amount" to amount,
                "reference" to reference.trim()
            )
        )
    }

    /**
     * Grants a trial on a paid plan. It is rejected for FREE and for any length other than 15 or
     * 30 days.
     */
    suspend fun grantComplimentaryAccess(restaurantId: String, plan: SubscriptionPlan, days: Int) {
        require(plan != SubscriptionPlan.FREE) { "Selecciona Standard, Medio o Premium para la prueba gratuita" }
        require(days == 15 || days == 30) { "El periodo gratuito debe ser de 15 o 30 días" }
        if (AppConfig.demoMode) {
            val now = System.currentTimeMillis()
            // The same instant ends both the period and the trial. For example, 15 days gives now
            // + 1_296_000_000 ms.
            val periodEnd = now + days * 86_400_000L
            val updated = _restaurants.value.map { account ->
                if (account.restaurantId != restaurantId) return@map account
                account.copy(
                    license = account.license.copy(
                        plan = plan,
                        status = LicenseStatus.TRIAL,
                        accessEnabled = true,
                        currentPeriodStart = now,
                        currentPeriodEnd = periodEnd,
                        trialEndsAt = periodEnd,
                        updatedAt = now,
                        managedBy = PaymentProvider.MANUAL,
                        manualOverride = true
                    )
                )
            }
            local.saveRestaurants(updated)
            _restaurants.value = updated
            return
        }
        BackendApi.call(
            "grantComplimentaryAccess",
            mapOf(
                "restaurantId" to restaurantId,
                "plan" to plan.name,
                "days" to days
            )
        )
    }

    /**
     * In demo mode, this wipes local operation data and starts a Premium trial for the account.
     * Outside demo mode, the backend performs the activation.
     */
    suspend fun activateDemoAccess(restaurantId: String) {
        if (AppConfig.demoMode) {
            val now = System.currentTimeMillis()
            LocalStore(appContext).resetDemoOperation()
            // Reads restaurants from the store rather than the flow, so it works even before start
            // has published them. Only an account that matches the id and is flagged isDemo
            // changes.
            val updated = local.loadRestaurants().map { account ->
                if (account.restaurantId != restaurantId || !account.isDemo) return@map account
                // Six hours of Premium access
                val demoEnd = now + 21_600_000L
                account.copy(
                    license = account.license.copy(
                        plan = SubscriptionPlan.PREMIUM,
                        status = LicenseStatus.TRIAL,
                        accessEnabled = true,
                        currentPeriodStart = now,
                        currentPeriodEnd = demoEnd,
                        trialEndsAt = demoEnd,
                        updatedAt = now
                    )
                )
            }
            local.saveRestaurants(updated)
            // The event id comes from the timestamp, so two activations in the same millisecond
            // would share an id.
            val demoEvent = PlatformActivityEvent(
                id = "demo-$now",
                type = "DEMO_ACTIVATED",
                title = "Demo activada",
                detail = "Acceso Premium por 6 horas",
                restaurantId = restaurantId,
                restaurantCode = "demo",
                restaurantName = "Restaurante Demo",
                createdAt = now
            )
            // Prepending keeps the stored event list newest first. The flows are then refreshed
            // from what was saved.
            local.saveEvents(listOf(demoEvent) + local.loadEvents())
            _restaurants.value = updated
            _platformEvents.value = local.loadEvents()
            return
        }
        BackendApi.call("activateDemoAccess", mapOf("restaurantId" to restaurantId))
    }

    /**
     * Demo-only. Each demo account gets lastAccessAt set to now and loginCount increased by one.
     * The licence flow is then set from the first demo account, whatever the caller's role.
     */
    fun recordLocalLogin() {
        if (!AppConfig.demoMode) return
        val now = System.currentTimeMillis()
        val updated = local.loadRestaurants().map { account ->
            if (!account.isDemo) return@map account
            account.copy(
                lastAccessAt = now,
                loginCount = account.loginCount + 1L
            )
        }
        local.saveRestaurants(updated)
        _restaurants.value = updated
        _currentLicense.value = updated.firstOrNull { it.isDemo }?.license
    }

    /**
     * Stores this device's messaging token under superAdminDeviceTokens/{uid}/tokens so the token
     * can be found per super admin.
     */
    suspend fun registerSuperAdminDeviceToken(uid: String) {
        if (AppConfig.demoMode) return
        val token = FirebaseMessaging.getInstance().token.awaitResult()
        // The document id is the token's hashCode read as unsigned and written in hex. For
        // example, a hashCode of -1 gives "ffffffff". Re-registering the same token therefore
        // overwrites one document instead of adding another.
        val tokenId = token.hashCode().toUInt().toString(16)
        FirebaseFirestore.getInstance()
            .collection("superAdminDeviceTokens").document(uid)
            .collection("tokens").document(tokenId)
            .set(
                mapOf(
                    "token" to token,
                    "audience" to UserRole.SUPER_ADMIN.name,
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            .awaitResult()
    }

    /**
     * Throws in demo mode. Otherwise it returns the backend's response map unchanged to the
     * caller.
     */
    suspend fun verifyGooglePlayPurchase(purchase: GooglePlayPurchase): Map<String, Any?> {
        require(!AppConfig.demoMode) {
            "Las compras deben probarse desde una versión instalada por Google Play"
        }
        return BackendApi.call(
            "verifyGooglePlaySubscription",
            mapOf(
                "productId" to purchase.productId,
                "purchaseToken" to purchase.purchaseToken,
                "orderId" to purchase.orderId
            )
        )
    }

    /**
     * Does nothing in demo mode. Any licence change arrives through the restaurant listener.
     */
    suspend fun refreshGooglePlaySubscription() {
        if (AppConfig.demoMode) return
        BackendApi.call("refreshGooglePlaySubscription")
    }

    /**
     * The base plan comes from the document id, falling back to BASIC. The id field prefers a
     * "plan" field. Most missing fields default from the id-derived plan, not from the resolved
     * id. payPhoneTapEnabled is always computed from the plan and never read from the document.
     */
    private fun DocumentSnapshot.toPlan(): PlanDefinition {
        val plan = enumOrDefault(id, SubscriptionPlan.BASIC)
        return PlanDefinition(
            id = enumOrDefault(getString("plan") ?: id, plan),
            displayName = getString("displayName")
                ?: plan.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) },
            monthlyPrice = (get("monthlyPrice") as? Number)?.toDouble()
                ?: SubscriptionCatalog.definition(plan).monthlyPrice,
            maxUsers = (get("maxUsers") as? Number)?.toInt() ?: 4,
            maxTables = (get("maxTables") as? Number)?.toInt() ?: 10,
            deliveryEnabled = getBoolean("deliveryEnabled") ?: false,
            pedidosYaEnabled = getBoolean("pedidosYaEnabled") ?: false,
            wifiPrintingEnabled = getBoolean("wifiPrintingEnabled") ?: false,
            driveBackupEnabled = getBoolean("driveBackupEnabled") ?: false,
            sriInvoicingEnabled = getBoolean("sriInvoicingEnabled")
                ?: (plan == SubscriptionPlan.INTERMEDIATE || plan == SubscriptionPlan.PREMIUM),
            payPhoneTapEnabled = plan == SubscriptionPlan.INTERMEDIATE || plan == SubscriptionPlan.PREMIUM,
            whatsappAiEnabled = getBoolean("whatsappAiEnabled") ?: (plan == SubscriptionPlan.PREMIUM),
            menuEditingEnabled = getBoolean("menuEditingEnabled") ?: true,
            internalChatEnabled = getBoolean("internalChatEnabled") ?: (plan == SubscriptionPlan.PREMIUM),
            userManagementEnabled = getBoolean("userManagementEnabled") ?: (plan != SubscriptionPlan.FREE),
            customerManagementEnabled = getBoolean("customerManagementEnabled") ?: (plan != SubscriptionPlan.FREE),
            printingEnabled = getBoolean("printingEnabled") ?: (plan != SubscriptionPlan.FREE),
            extendedReportsEnabled = getBoolean("extendedReportsEnabled") ?: (plan != SubscriptionPlan.FREE),
            active = getBoolean("active") ?: true
        )
    }

    /**
     * The licence is built from the same document, so account and licence fields always come from
     * one snapshot.
     */
    private fun DocumentSnapshot.toRestaurantAccount(): RestaurantAccount =
        RestaurantAccount(
            restaurantId = id,
            restaurantCode = getString("restaurantCode").orEmpty(),
            name = getString("name").orEmpty(),
            ownerEmail = getString("ownerEmail").orEmpty(),
            phone = getString("phone").orEmpty(),
            profileCompleted = getBoolean("profileCompleted") ?: false,
            license = toLicense(),
            createdAt = millis(get("createdAt")),
            lastAccessAt = millis(get("lastAccessAt")),
            ownerName = getString("ownerName").orEmpty(),
            ownerTaxId = getString("ownerTaxId").orEmpty(),
            loginCount = (get("loginCount") as? Number)?.toLong() ?: 0L,
            registeredUserCount = (get("registeredUserCount") as? Number)?.toLong() ?: 0L,
            isDemo = getBoolean("isDemo") ?: false
        )

    /**
     * Newer field names are preferred: licenseStatus over status, and licenseUpdatedAt over
     * updatedAt. A missing currentPeriodEnd falls back to trialEndsAt. A missing plan reads as
     * PREMIUM with TRIAL status and access enabled.
     */
    private fun DocumentSnapshot.toLicense(): RestaurantLicense =
        RestaurantLicense(
            restaurantId = id,
            restaurantCode = getString("restaurantCode").orEmpty(),
            restaurantName = getString("name").orEmpty(),
            ownerEmail = getString("ownerEmail").orEmpty(),
            plan = enumOrDefault(getString("plan"), SubscriptionPlan.PREMIUM),
            status = enumOrDefault(getString("licenseStatus") ?: getString("status"), LicenseStatus.TRIAL),
            accessEnabled = getBoolean("accessEnabled") ?: true,
            currentPeriodStart = millis(get("currentPeriodStart")),
            currentPeriodEnd = millis(get("currentPeriodEnd") ?: get("trialEndsAt")),
            trialEndsAt = millis(get("trialEndsAt")),
            updatedAt = millis(get("licenseUpdatedAt") ?: get("updatedAt")),
            isDemo = getBoolean("isDemo") ?: false,
            managedBy = enumOrDefault(getString("licenseManagedBy"), PaymentProvider.GOOGLE_PLAY),
            manualOverride = getBoolean("licenseManualOverride") ?: false
        )

    /**
     * A missing or unknown status reads as PENDING, and a non-numeric amount reads as 0.0.
     */
    private fun DocumentSnapshot.toPayment(): SubscriptionPayment =
        SubscriptionPayment(
            id = id,
            restaurantId = getString("restaurantId").orEmpty(),
            restaurantName = getString("restaurantName").orEmpty(),
            plan = enumOrDefault(getString("plan"), SubscriptionPlan.BASIC),
            provider = enumOrDefault(getString("provider"), PaymentProvider.GOOGLE_PLAY),
            status = enumOrDefault(getString("status"), SubscriptionPaymentStatus.PENDING),
            amount = (get("amount") as? Number)?.toDouble() ?: 0.0,
            providerTransactionId = getString("providerTransactionId").orEmpty(),
            clientTransactionId = getString("clientTransactionId").orEmpty(),
            createdAt = millis(get("createdAt")),
            approvedAt = millis(get("approvedAt")),
            paymentUrl = getString("paymentUrl").orEmpty()
        )

    /**
     * Missing text fields become empty strings. createdAt follows the millis rules, so the
     * newest-first sort puts undated events last.
     */
    private fun DocumentSnapshot.toPlatformEvent(): PlatformActivityEvent =
        PlatformActivityEvent(
            id = id,
            type = getString("type").orEmpty(),
            title = getString("title").orEmpty(),
            detail = getString("detail").orEmpty(),
            restaurantId = getString("restaurantId").orEmpty(),
            restaurantCode = getString("restaurantCode").orEmpty(),
            restaurantName = getString("restaurantName").orEmpty(),
            userUid = getString("userUid").orEmpty(),
            userRole = getString("userRole").orEmpty(),
            createdAt = millis(get("createdAt"))
        )

    /**
     * A missing role reads as STAFF and a missing active flag as true. A blank authProvider
     * becomes "PIN".
     */
    private fun DocumentSnapshot.toPlatformUserAccount(): PlatformUserAccount =
        PlatformUserAccount(
            uid = id,
            username = getString("username").orEmpty(),
            displayName = getString("displayName").orEmpty(),
            role = enumOrDefault(getString("role"), UserRole.STAFF),
            active = getBoolean("active") ?: true,
            authProvider = getString("authProvider").orEmpty().ifBlank { "PIN" },
            restaurantId = getString("restaurantId").orEmpty(),
            restaurantCode = getString("restaurantCode").orEmpty(),
            createdAt = millis(get("createdAt"))
        )

    /**
     * Accepts a Firestore Timestamp (converted to epoch milliseconds) or any Number (a Double is
     * truncated). Null, strings and other types give 0, which the demo expiry check treats as
     * unset.
     */
    private fun millis(value: Any?): Long = when (value) {
        is Timestamp -> value.toDate().time
        is Number -> value.toLong()
        else -> 0L
    }

    /**
     * Matching is case-insensitive through Locale.ROOT uppercasing, so "premium" resolves to
     * PREMIUM. Null becomes an empty name, and that, like any unknown name, throws inside
     * runCatching and returns the fallback. reified is what lets enumValueOf see T.
     */
    private inline fun <reified T : Enum<T>> enumOrDefault(value: String?, fallback: T): T =
        runCatching { enumValueOf<T>(value.orEmpty().uppercase(Locale.ROOT)) }.getOrDefault(fallback)

}
