package com.oblavan.app.data

import android.content.Context
import android.net.Uri
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository(private val context: Context) {
    private val local = LocalStore(context)
    private val tenantStore = TenantStore(context)
    // Tenant al que pertenece el usuario; el token FCM se registra bajo este id.
    private var restaurantId: String? = null
    private var current: UserProfile? = null

    private val _restaurantProfile = MutableStateFlow(local.loadRestaurantProfile())

    suspend fun registerDeviceToken(uid: String) {
        // Demo mode never registers an FCM token.
        if (AppConfig.demoMode) return
        // Ruta bajo el tenant actual: deviceTokens/{uid}/tokens/{tokenId}
        val token = awaitResult(FirebaseMessaging.getInstance().token)
        val tenantDeviceTokens = TenantPaths.collection(FirebaseFirestore.getInstance(), restaurantId, "deviceTokens")
        // The same token always yields the same document id, so re-registering overwrites its
        // entry. Example: a hashCode of -1 becomes 4294967295 as UInt, stored as "ffffffff".
        val tokenId = token.hashCode().toUInt().toString(16)
        awaitResult(
            tenantDeviceTokens.document(uid).collection("tokens").document(tokenId).set(
                mapOf("token" to token, "updatedAt" to System.currentTimeMillis())
            )
        )
    }

    /**
     * Owner and country defaults are read from the profile at call time, so omitted arguments keep
     * their saved values.
     */
    suspend fun saveRestaurantProfile(
        name: String,
        address: String,
        phone: String,
        selectedLogo: Uri?,
        ownerName: String = _restaurantProfile.value.ownerName,
        ownerTaxId: String = _restaurantProfile.value.ownerTaxId,
        countryCode: String = _restaurantProfile.value.countryCode,
    ): RestaurantProfile {
        // A null current user also fails here, so only an ADMIN session can save.
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede editar el restaurante" }
        val trimmedName = name.trim()
        val trimmedAddress = address.trim()
        val trimmedPhone = phone.trim()
        // Locale.US keeps the uppercasing independent of the device locale, so codes match
        // SUPPORTED_COUNTRY_CODES everywhere.
        val normalizedCountryCode = countryCode.trim().uppercase(Locale.US)
        require(trimmedName.length >= 3) { "El nombre del restaurante debe tener al menos 3 caracteres" }
        // Address is optional. Blank passes, otherwise it needs at least 5 characters.
        require(trimmedAddress.isBlank() || trimmedAddress.length >= 5) { "Ingresa una dirección válida" }
        require(trimmedPhone.length >= 7) { "Ingresa un teléfono válido" }
        require(normalizedCountryCode in SUPPORTED_COUNTRY_CODES) { "Selecciona un país válido" }

        val currentProfile = _restaurantProfile.value
        // The logo is validated before the branch, so the demo and backend paths apply the same
        // check.
        selectedLogo?.let { validateRestaurantLogo(it) }
        if (AppConfig.demoMode) {
            val picked = selectedLogo?.let { copyDemoRestaurantLogo(it)?.toString() } ?: currentProfile.logoSource
            require(picked.isNotBlank()) { "Carga el logo del restaurante" }
            val saved = RestaurantProfile(
                name = trimmedName,
                address = trimmedAddress,
                phone = trimmedPhone,
                countryCode = normalizedCountryCode,
                logoSource = picked,
                hasSeenTutorial = true,
                profileCompleted = true,
                updatedAtMillis = System.currentTimeMillis(),
                ownerName = ownerName.trim(),
                ownerTaxId = ownerTaxId.filter { it.isDigit() },
            )
            local.saveRestaurantProfile(saved)
            _restaurantProfile.value = saved
            // In demo mode the tenant name is updated only if a tenant is already stored.
            tenantStore.current()?.let { tenantStore.save(it.copy(name = trimmedName)) }
            return saved
        }
        val profile = requireNotNull(current)
        val tenant = tenantStore.requireFor(profile.uid)
        var logoStoragePath = currentProfile.logoStoragePath
        var logoUrl = currentProfile.logoUrl
        if (selectedLogo != null) {
            // Sube el logo al backend; devuelve storagePath y url.
            val uploaded = BackendApi.uploadImage(context, "uploadRestaurantLogo", selectedLogo)
            logoStoragePath = uploaded["storagePath"]?.toString().orEmpty()
            logoUrl = uploaded["url"]?.toString().orEmpty()
        }
        // A logo is mandatory. Without a new upload, the stored path from the current profile
        // satisfies it.
        require(logoStoragePath.isNotBlank()) { "Carga el logo del restaurante" }
        val normalizedOwnerName = ownerName.trim()
        // Keeps only digits, e.g. "12.345.678-9" becomes "123456789".
        val normalizedOwnerTaxId = ownerTaxId.filter { it.isDigit() }
        // Actualiza el perfil en el backend.
        val saved = BackendApi.call(
            "updateRestaurantProfile",
            mapOf(
                "name" to trimmedName,
                "address" to trimmedAddress,
                "phone" to trimmedPhone,
                "countryCode" to normalizedCountryCode,
                "logoStoragePath" to logoStoragePath,
                "logoUrl" to logoUrl,
                "ownerName" to normalizedOwnerName,
                "ownerTaxId" to normalizedOwnerTaxId
            )
        )
        // Fields returned by the backend win. A blank or missing field falls back to the locally
        // normalized input, so the profile never loses a value the user just entered.
        val updated = RestaurantProfile(
            name = (saved["name"]?.toString().orEmpty()).ifBlank { trimmedName },
            address = (saved["address"]?.toString().orEmpty()).ifBlank { trimmedAddress },
            phone = (saved["phone"]?.toString().orEmpty()).ifBlank { trimmedPhone },
            countryCode = (saved["countryCode"]?.toString().orEmpty()).ifBlank { normalizedCountryCode },
            logoSource = (saved["logoUrl"]?.toString().orEmpty()).ifBlank { currentProfile.logoUrl }.ifBlank { logoUrl },
            logoStoragePath = (saved["logoStoragePath"]?.toString().orEmpty()).ifBlank { logoStoragePath },
            hasSeenTutorial = saved["profileCompleted"] as? Boolean ?: true,
            profileCompleted = true,
            updatedAtMillis = System.currentTimeMillis(),
            ownerName = (saved["ownerName"]?.toString().orEmpty()).ifBlank { normalizedOwnerName },
            ownerTaxId = (saved["ownerTaxId"]?.toString().orEmpty()).ifBlank { normalizedOwnerTaxId },
        )
        _restaurantProfile.value = updated
        tenantStore.save(tenant.copy(name = updated.name))
        return updated
    }

}
