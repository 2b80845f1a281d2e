package com.oblavan.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SriBillingRepository
import com.oblavan.app.data.SubscriptionRepository
import com.oblavan.app.data.TenantSession
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.SriBillingConfiguration
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppAiConfiguration
import com.oblavan.app.service.DeliveryLocationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = AuthRepository(application)
    private val repo = RestaurantRepository()
    private val subscriptions = SubscriptionRepository()
    private val sriBilling = SriBillingRepository()
    private val _session = MutableStateFlow<UserProfile?>(null)
    private val _tenant = MutableStateFlow<TenantSession?>(null)
    private val restaurantProfile: StateFlow<RestaurantProfile>
    private val _whatsappAiConfiguration = MutableStateFlow(WhatsAppAiConfiguration())
    private val _message = MutableStateFlow<String?>(null)
    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)
    private val _driveLinked = MutableStateFlow(false)
    private val _adminAccessSetupRequired = MutableStateFlow(false)
    private val _superAdminPasswordChangeRequired = MutableStateFlow(false)
    private val _superAdminBiometricRequired = MutableStateFlow(false)
    private val _pendingAdminVerificationRole = MutableStateFlow<UserRole?>(null)
    private val _registrationRestaurantCode = MutableStateFlow<String?>(null)
    private val _registrationStep = MutableStateFlow(0)
    private val _onboardingRequired = MutableStateFlow(false)
    private val _planOfferVisible = MutableStateFlow(false)
    private val sriInvoicingEnabled: StateFlow<Boolean>
    /**
     * Entries are cleared on sign-out, so a new session starts with an empty set.
     */
    private val whatsappPrintJobs = mutableSetOf<String>()
    /**
     * This holds a profile that passed the password check but not the second factor; it is cleared
     * on cancel, on sign-out and after verification.
     */
    private var pendingAdmin: UserProfile? = null
    private var rememberPendingAdmin = false
    fun signIn(restaurantCode: String, username: String, password: String, remember: Boolean) {
        launchAction {
            val profile = auth.signIn(restaurantCode, username, password)
            auth.setRememberedSession(profile, remember)
            startSession(profile)
            "Bienvenido, ${profile.displayName}"
        }
    }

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

    fun signInUnified(role: UserRole, restaurantCode: String, username: String, password: String, remember: Boolean) {
        launchAction {
            when (role) {
                UserRole.SUPER_ADMIN -> {
                    // The password is not trimmed, so surrounding spaces count toward the
                    // 8-character minimum.
                    if (username.trim().isBlank() || password.length < 8) {
                        return@launchAction "Ingresa tus credenciales de soporte general"
                    }
                    pendingAdmin = auth.signInSuperAdmin(username, password)
                    rememberPendingAdmin = remember
                    _pendingAdminVerificationRole.value = UserRole.SUPER_ADMIN
                    _superAdminBiometricRequired.value = true
                    "Credenciales válidas. Confirma tu identidad con la huella digital."
                }
                UserRole.ADMIN -> {
                    val normalizedCode = restaurantCode.trim()
                    // The length is measured after trimming, so "  ABCD1234  " passes as 8
                    // characters.
                    if (normalizedCode.length !in 8..32) {
                        return@launchAction "Ingresa el código de tu restaurante"
                    }
                    if (username.trim().isBlank() || password.length < 8) {
                        return@launchAction "Ingresa tus credenciales de administrador"
                    }
                    // The session is not started here; the profile waits in pendingAdmin until a
                    // second factor is confirmed.
                    pendingAdmin = auth.signIn(normalizedCode, username, password)
                    rememberPendingAdmin = remember
                    // Unlike the SUPER_ADMIN branch, the biometric flag is not raised, so the
                    // admin finishes with the restaurant private code instead.
                    _pendingAdminVerificationRole.value = UserRole.ADMIN
                    "Credenciales válidas. Confirma tu identidad con la clave privada del restaurante."
                }
                else -> throw IllegalArgumentException("Rol inválido para este acceso")
            }
        }
    }

    fun completeSuperAdminBiometric() {
        launchAction { finishPendingAdminVerification() }
    }

    fun completeAdminVerificationWithCode(code: String) {
        launchAction {
            // The private code is accepted only for an ADMIN pending verification; a SUPER_ADMIN
            // must finish through the biometric path.
            if (_pendingAdminVerificationRole.value != UserRole.ADMIN) {
                throw IllegalArgumentException("El Super Admin debe usar la huella digital")
            }
            val privateCode = code.trim()
            if (privateCode.length !in 4..32) {
                throw IllegalArgumentException("Ingresa el código privado del restaurante")
            }
            if (!auth.verifyAdminAccessCode(code)) {
                throw IllegalArgumentException("El código privado del restaurante no es correcto")
            }
            finishPendingAdminVerification()
        }
    }

    fun cancelSuperAdminBiometric() {
        pendingAdmin = null
        rememberPendingAdmin = false
        _pendingAdminVerificationRole.value = null
        _superAdminBiometricRequired.value = false
        // auth.signIn may already have run during the first step, so auth is signed out even
        // though no session was started.
        auth.signOut()
    }

    fun biometricAuthenticationFailed(reason: String) {
        _message.value = userFacingMessage(IllegalStateException(reason))
    }

    /**
     * Order matters here: the pending credentials are cleared only after startSession returns, so
     * if it throws they remain for another attempt.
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

    fun registerRestaurantInternal(
        ownerName: String, ownerTaxId: String, restaurantName: String, phone: String, countryCode: String,
        selectedLogo: Uri, username: String, password: String, verificationCode: String
    ) {
        launchAction {
            val registration = auth.registerPilotRestaurant(
                ownerName = ownerName,
                ownerTaxId = ownerTaxId,
                restaurantName = restaurantName,
                restaurantPhone = phone,
                countryCode = countryCode,
                logoUri = selectedLogo,
                ownerUsername = username,
                ownerPassword = password,
                oneTimeCode = verificationCode
            )
            // The code is kept only until continueRegistrationFlow resets the flow or sign-out
            // clears it.
            _registrationRestaurantCode.value = registration.restaurantCode
            _registrationStep.value = 1
            "Registro enviado. Guarda tu código internamente y queda pendiente de activación."
        }
    }

    /**
     * From step 1 this only advances to step 2. Any other step (0 or 2) resets the flow, drops the
     * restaurant code and raises the biometric prompt.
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

    fun signOut() {
        // The location service is stopped first, before the repositories it may read from are
        // stopped.
        getApplication<Application>().stopService(Intent(getApplication<Application>(), DeliveryLocationService::class.java))
        repo.stop()
        subscriptions.stop()
        auth.signOut()
        // Every flag returns to its initial value, so a new sign-in starts from the same state as
        // a fresh view model.
        _session.value = null; _tenant.value = null; _driveLinked.value = false; _adminAccessSetupRequired.value = false; _superAdminPasswordChangeRequired.value = false; _superAdminBiometricRequired.value = false; pendingAdmin = null; rememberPendingAdmin = false
        _pendingAdminVerificationRole.value = null
        _registrationRestaurantCode.value = null
        _registrationStep.value = 0
        _lastReceipt.value = null; _onboardingRequired.value = false; _planOfferVisible.value = false; sriBilling.clear()
        _whatsappAiConfiguration.value = WhatsAppAiConfiguration()
        whatsappPrintJobs.clear()
        clearPendingDriveWork()
    }

    private fun requireSriAccess() {
        // The country is checked before the plan, so a restaurant outside Ecuador gets the country
        // message whatever its plan.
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

}
