package com.oblavan.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.BackendApi
import com.oblavan.app.data.GooglePlayBillingManager
import com.oblavan.app.data.LocalStore
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SaasExperienceStore
import com.oblavan.app.data.SubscriptionRepository
import com.oblavan.app.data.TenantSession
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.SubscriptionCatalog
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// This file shows part of the class MainViewModel: session start-up, plan lookup and
// offers, the PayPhone TAP launch, and queueing of Drive work. Members used here but
// declared in other parts of the class:
//   fun showPlanOffer()
class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val auth = AuthRepository()
    internal val repo = RestaurantRepository(application)
    private val tenantStore = TenantStore(application)
    internal val subscriptions = SubscriptionRepository(application)
    private val saasExperience = SaasExperienceStore(application)
    internal val _session = MutableStateFlow<UserProfile?>(null)
    val session: StateFlow<UserProfile?> = _session.asStateFlow()

    private val _tenant = MutableStateFlow<TenantSession?>(tenantStore.current())
    val restaurantProfile: StateFlow<RestaurantProfile> = repo.restaurantProfile
    val subscriptionPlans: StateFlow<List<PlanDefinition>> = subscriptions.plans
    val currentLicense: StateFlow<RestaurantLicense?> = subscriptions.license
    internal val _message = MutableStateFlow<String?>(null)

    private val _driveAuthorizationRequested = MutableStateFlow(false)
    private val _adminAccessSetupRequired = MutableStateFlow(false)
    private val _superAdminPasswordChangeRequired = MutableStateFlow(false)
    private val _onboardingRequired = MutableStateFlow(false)
    private val _planOfferVisible = MutableStateFlow(false)
    private val _saasNow = MutableStateFlow(System.currentTimeMillis())
    val payPhoneTapEnabled: StateFlow<Boolean> = subscriptions.payPhoneTapEnabled
    private val playBilling = GooglePlayBillingManager(
        context = application,
        onEntitlement = { entitlement -> subscriptions.applyGooglePlayEntitlement(entitlement) },
        onMessage = { message -> _message.value = message },
    )
    private var pendingDriveWork: DriveWork? = null
    private var pendingDriveReport: android.net.Uri? = null

    private enum class DriveWork { DATA_BACKUP, REPORT_UPLOAD }

    internal suspend fun startSession(profile: UserProfile) {
        // The demo session is prepared before subscriptions.start reads the profile.
        if (AppConfig.demoMode) subscriptions.prepareDemoSession()

        _session.value = profile
        // The tenant is read again because it may have changed since this view model was created.
        _tenant.value = tenantStore.current()
        subscriptions.start(profile)

        // A failed catalog refresh is ignored so start-up continues with the plans already held.
        if (!AppConfig.demoMode) runCatching { BackendApi.call("refreshPlanCatalog") }
        // In demo mode the local store can also force the change even when the profile flag is
        // false.
        _superAdminPasswordChangeRequired.value = profile.role == UserRole.SUPER_ADMIN &&
            (profile.mustChangePassword || AppConfig.demoMode && LocalStore(getApplication()).requiresSuperAdminPasswordChange(profile))

        if (profile.role != UserRole.SUPER_ADMIN) {
            if (AppConfig.demoMode) subscriptions.recordLocalLogin()
            repo.start(profile)
            _adminAccessSetupRequired.value = auth.requiresLocalAdminAccessSetup(profile)
            if (profile.role == UserRole.ADMIN) {
                val tenant = tenantStore.current()
                val restaurantId = tenant?.restaurantId.orEmpty()
                // The offer is marked due on every admin entry with a known restaurant; a blank id
                // skips it.
                if (restaurantId.isNotBlank()) saasExperience.makePlanOfferDueOnEntry(restaurantId)
                // Demo restaurants always go through the tutorial.
                val isDemoRestaurant = restaurantId == "demo-restaurant" ||
                    tenant?.restaurantCode.equals("demo", ignoreCase = true) ||
                    currentLicense.value?.isDemo == true
                // A blank restaurant id never requires onboarding. Demo restaurants need it even
                // after the tutorial is completed.
                _onboardingRequired.value = restaurantId.isNotBlank() &&
                    (isDemoRestaurant || !saasExperience.tutorialCompleted(restaurantId))
                if (!AppConfig.demoMode) {
                    runCatching { subscriptions.refreshGooglePlaySubscription() }
                    // Purchase sync runs quietly at start-up; errors do not open the billing
                    // sheet.
                    playBilling.syncOwnedPurchases(openSheetOnError = false)
                }
            }
            // Token registration failure does not abort the session start.
            runCatching { repo.registerDeviceToken(profile.uid) }
        } else {
            _adminAccessSetupRequired.value = false
            runCatching { subscriptions.syncPlatformDefaults() }
            runCatching { subscriptions.registerSuperAdminDeviceToken(profile.uid) }
        }
    }

    internal fun activePlan(): PlanDefinition {
        // With no license the plan falls back to PREMIUM, so an unloaded license never restricts
        // features. A fetched catalog entry with the same id wins over the built-in
        // SubscriptionCatalog definition.
        val plan = currentLicense.value?.effectivePlan() ?: SubscriptionPlan.PREMIUM
        return subscriptionPlans.value.firstOrNull { it.id == plan } ?: SubscriptionCatalog.definition(plan)
    }

    fun currentPlanDefinition(): PlanDefinition = activePlan()

    fun openPayPhoneTap(): Boolean {
        if (!restaurantProfile.value.isEcuador) {
            _message.value = "PayPhone está disponible únicamente para restaurantes de Ecuador"
            return false
        }
        if (!payPhoneTapEnabled.value) {
            _message.value = "PayPhone está disponible en los planes Medio y Premium"
            return false
        }
        // The TAP flow is refused below Android 11 (API 30).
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
            // If no app handles the market scheme, startActivity throws and the web store page is
            // tried instead; both failures are swallowed.
            runCatching { context.startActivity(playIntent) }
                .onFailure { runCatching { context.startActivity(webPlayIntent) } }
            _message.value = "Instala o actualiza PayPhone para usar cobros NFC"
            return false
        }
        // The context is the Application, not an Activity, so a new task flag is required to start
        // an activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
        _message.value = "Cobra en PayPhone TAP y regresa para registrar el pago aprobado como tarjeta"
        return true
    }

    fun showPayPhoneUnavailable() {
        if (!restaurantProfile.value.isEcuador) {
            _message.value = "PayPhone está disponible únicamente para restaurantes de Ecuador"
            return
        }
        showPlanOffer()
    }

    internal fun refreshAutomaticPlanOffer(profile: UserProfile?, license: RestaurantLicense?) {
        // A null license gives a null plan, which is not FREE, so the offer is hidden until a
        // license is known.
        if (profile?.role != UserRole.ADMIN || license?.effectivePlan(_saasNow.value) != SubscriptionPlan.FREE) {
            _planOfferVisible.value = false
            return
        }
        // Plan offers must never preempt the activation tutorial.
        val restaurantId = tenantStore.current()?.restaurantId.orEmpty()
        // This returns without touching the visibility flag, so an offer already shown stays shown
        // while the tutorial check fails.
        if (restaurantId.isBlank() || !saasExperience.tutorialCompleted(restaurantId)) return
        // This branch only ever raises the flag; lowering it happens in the guard above or
        // elsewhere.
        if (!_planOfferVisible.value &&
            saasExperience.shouldShowPlanOffer(restaurantId, _saasNow.value)
        ) {
            _planOfferVisible.value = true
        }
    }


    /**
     * Only one Drive job is pending at a time; queueing overwrites any earlier job and drops a
     * queued report uri.
     */
    private fun queueDriveDataBackup(): Boolean {
        val profile = _session.value ?: return false
        if (AppConfig.demoMode || profile.role != UserRole.ADMIN || !activePlan().driveBackupEnabled) return false
        pendingDriveWork = DriveWork.DATA_BACKUP
        pendingDriveReport = null
        // Raising this flag asks the UI for Drive authorization; the pending job waits until then.
        _driveAuthorizationRequested.value = true
        return true
    }

    private fun queueDriveReport(uri: android.net.Uri?): Boolean {
        val profile = _session.value ?: return false
        if (AppConfig.demoMode || profile.role != UserRole.ADMIN || !activePlan().driveBackupEnabled) return false
        pendingDriveWork = DriveWork.REPORT_UPLOAD
        // A null uri is stored as given.
        pendingDriveReport = uri
        _driveAuthorizationRequested.value = true
        return true
    }

    /**
     * This drops the queued job and withdraws the authorization request together, so the flag
     * never outlives its job.
     */
    private fun clearPendingDriveWork() {
        pendingDriveWork = null
        pendingDriveReport = null
        _driveAuthorizationRequested.value = false
    }

}
