/*
 * Signs users in and out and restores their sessions, in one of two modes chosen by
 * AppConfig.demoMode. Demo mode checks users and PINs in LocalStore. Cloud mode signs in through
 * FirebaseAuth with built email addresses and reads profiles from Firestore. Each successful
 * sign-in or restore sets the in-memory localUser and saves a TenantSession for the active
 * restaurant to TenantStore. RememberedSessionStore keeps the username and last restaurant code so
 * restoreRememberedProfile can resume at startup. BackendApi calls record logins, sync demo data
 * and finish password changes.
 */
package com.oblavan.app.data

import android.content.Context
import android.net.Uri
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Each store gets the application context, not the passed one, so none of them holds on to an
 * Activity; every public entry point first branches on AppConfig.demoMode.
 */
class AuthRepository(context: Context) {
    private val appContext = context.applicationContext
    private val local = LocalStore(appContext)
    private val tenantStore = TenantStore(appContext)
    private val rememberedSession = RememberedSessionStore(appContext)
    /**
     * Profile of the current session, set by every sign-in and restore path and cleared by
     * signOut; changeSuperAdminPassword and verifyAdminAccessCode fall back to
     * restoreAuthenticatedProfile when it is null.
     */
    private var localUser: UserProfile? = null

    /**
     * In cloud mode the single input is split into restaurant code and user, so "ceviche01.mesero"
     * becomes ("ceviche01", "mesero") and goes to the three-argument overload.
     */
    suspend fun signIn(username: String, password: String): UserProfile {
        if (!AppConfig.demoMode) {
            val parsed = parseRestaurantLogin(username)
            return signIn(parsed.first, parsed.second, password)
        }

        val normalized = username.trim().lowercase()
        require(normalized.isNotBlank()) { "Ingresa tu usuario" }
        require(password.isNotBlank()) { "Ingresa tu contraseña / PIN" }

        // Checks run as lookup, then active flag, then PIN, so a disabled user sees the disabled
        // message even when the PIN is wrong.
        val profile = local.findUser(normalized) ?: throw IllegalStateException("Usuario no encontrado")
        check(profile.active) { "El acceso de este usuario está deshabilitado" }
        check(local.verifyPin(normalized, password)) { "Usuario o contraseña incorrectos" }
        localUser = profile
        // A SUPER_ADMIN gets the platform-owner tenant and every other role the fixed demo
        // restaurant; restoreRememberedProfile builds the same two sessions.
        tenantStore.save(
            if (profile.role == UserRole.SUPER_ADMIN) {
                TenantSession(
                    uid = profile.uid,
                    restaurantId = "platform-owner",
                    restaurantCode = "superadmin",
                    restaurantName = "plataforma.example"
                )
            } else {
                TenantSession(
                    uid = profile.uid,
                    restaurantId = "demo-restaurant",
                    restaurantCode = "demo",
                    restaurantName = "Restaurante Demo"
                )
            }
        )
        return profile
    }

    suspend fun signInSuperAdmin(username: String, password: String): UserProfile {
        // Characters outside a-z, 0-9, underscore and hyphen are dropped, so " SuperAdmin01 "
        // becomes "superadmin01", the only name accepted.
        val normalized = username.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "")
        require(normalized == "superadmin01") { "Usuario Super Admin no válido" }
        require(password.isNotBlank()) { "Ingresa la contraseña" }

        if (AppConfig.demoMode) {
            // The one-argument signIn has already saved the tenant and localUser when the role
            // check runs.
            val profile = signIn(normalized, password)
            require(profile.role == UserRole.SUPER_ADMIN) { "La cuenta no tiene privilegios Super Admin" }
            return profile
        }

        val email = "$normalized@superadmin.example"
        val credential = FirebaseAuth.getInstance()
            .signInWithEmailAndPassword(email, superAdminFirebasePassword(password))
            .awaitResult()
        val firebaseUser = credential.user ?: error("No se pudo iniciar la sesión Super Admin")
        // Passing true forces a token refresh, so the superAdmin custom claim reflects the
        // server's current value rather than a cached token.
        val tokenResult = firebaseUser.getIdToken(true).awaitResult()
        val hasSuperAdminClaim = tokenResult.claims["superAdmin"] == true
        if (!hasSuperAdminClaim) {
            FirebaseAuth.getInstance().signOut()
            error("La cuenta no tiene privilegios Super Admin")
        }
        val profileSnapshot = FirebaseFirestore.getInstance()
            .collection("users")
            .document(firebaseUser.uid)
            .get()
            .awaitResult()
        // Both the claim and the Firestore role must agree; failing either signs out of Firebase
        // before the error.
        if (!profileSnapshot.exists() || profileSnapshot.getString("role") != "SUPER_ADMIN") {
            FirebaseAuth.getInstance().signOut()
            error("Perfil Super Admin no configurado")
        }
        // A missing mustChangePassword field defaults to true here, while
        // restoreAuthenticatedProfile defaults it to false.
        val profile = UserProfile(
            uid = firebaseUser.uid,
            username = normalized,
            displayName = profileSnapshot.getString("displayName") ?: "Propietario de la plataforma",
            role = UserRole.SUPER_ADMIN,
            active = profileSnapshot.getBoolean("active") ?: true,
            mustChangePassword = profileSnapshot.getBoolean("mustChangePassword") ?: true
        )
        require(profile.active) { "El acceso Super Admin está deshabilitado" }
        localUser = profile
        tenantStore.save(
            TenantSession(
                uid = profile.uid,
                restaurantId = "platform-owner",
                restaurantCode = "superadmin",
                restaurantName = "plataforma.example"
            )
        )
        return profile
    }

    suspend fun changeSuperAdminPassword(currentPassword: String, newPassword: String): UserProfile {
        // Works from the in-memory session or, failing that, a restored Firebase session; with
        // neither it errors before any password is checked.
        val profile = localUser ?: restoreAuthenticatedProfile() ?: error("La sesión Super Admin no está activa")
        require(profile.role == UserRole.SUPER_ADMIN) { "La sesión no corresponde al Super Admin" }
        require(newPassword.length >= 8) { "La nueva contraseña debe tener al menos 8 caracteres" }
        require(newPassword != "12345") { "Debes reemplazar la contraseña temporal" }

        if (AppConfig.demoMode) {
            val updated = local.changeSuperAdminPassword(profile, currentPassword, newPassword)
            localUser = updated
            return updated
        }

        val auth = FirebaseAuth.getInstance()
        val email = "${profile.username}@superadmin.example"
        // Signing in again with the current password checks it and gives Firebase the recent login
        // that updatePassword requires; the backend call and the local flag update follow only
        // after the new password is set.
        auth.signInWithEmailAndPassword(email, superAdminFirebasePassword(currentPassword)).awaitResult()
        val firebaseUser = auth.currentUser ?: error("No se pudo recuperar la sesión Super Admin")
        firebaseUser.updatePassword(superAdminFirebasePassword(newPassword)).awaitResult()
        BackendApi.call("completeSuperAdminPasswordChange")
        val updated = profile.copy(mustChangePassword = false)
        localUser = updated
        return updated
    }

    suspend fun signIn(restaurantCode: String, username: String, password: String): UserProfile {
        require(!AppConfig.demoMode) { "Usa el acceso demo sin código de restaurante" }
        val normalizedUsername = normalizeLocalUsername(username)
        val effectiveCode = if (normalizedUsername in demoUsernames) {
            "demo"
        } else {
            normalizeRestaurantCode(restaurantCode)
        }
        require(password.isNotBlank()) { "Ingresa tu contraseña / PIN" }

        val email = "$effectiveCode.$normalizedUsername@cuentas.example"
        val auth = FirebaseAuth.getInstance()
        val credential = auth.signInWithEmailAndPassword(email, firebasePassword(password)).awaitResult()
        val uid = credential.user?.uid ?: error("No se pudo obtener el usuario")
        // Any failure after Firebase sign-in signs out and rethrows; the demo sync and login event
        // are wrapped in runCatching, so their failures never abort the sign-in.
        return try {
            if (normalizedUsername in demoUsernames) {
                runCatching { BackendApi.call("syncDemoSession") }
            }
            // The code is remembered before the profile loads, so it is kept even when
            // loadCloudProfile then fails.
            rememberedSession.rememberRestaurantCode(effectiveCode)
            val loadedProfile = loadCloudProfile(uid, effectiveCode)
            runCatching { recordLoginEvent() }
            loadedProfile
        } catch (exception: Throwable) {
            auth.signOut()
            throw exception
        }
    }

    /**
     * Three routes: the local demo store, the shared demo restaurant for "demo01", or an
     * admin.-prefixed email for any other cloud admin.
     */
    suspend fun signInAdmin(username: String, password: String): UserProfile {
        val normalizedUsername = normalizeLocalUsername(username)
        require(password.isNotBlank()) { "Ingresa tu contraseña" }
        if (AppConfig.demoMode) {
            val profile = signIn(normalizedUsername, password)
            // Another role's account leaves no session behind.
            if (profile.role != UserRole.ADMIN) signOut()
            require(profile.role == UserRole.ADMIN) { "El usuario no corresponde al panel Admin" }
            return profile
        }
        if (normalizedUsername == "demo01") {
            val profile = signIn("demo", normalizedUsername, password)
            require(profile.role == UserRole.ADMIN) { "El usuario no corresponde al panel Admin" }
            return profile
        }

        // Admin emails carry no restaurant code, so loadCloudProfile is called without an expected
        // code and accepts whatever restaurant the user document names.
        val email = "admin.$normalizedUsername@cuentas.example"
        val credential = FirebaseAuth.getInstance()
            .signInWithEmailAndPassword(email, firebasePassword(password))
            .awaitResult()
        val uid = credential.user?.uid ?: error("No se pudo iniciar la sesión Admin")
        return try {
            val loadedProfile = loadCloudProfile(uid)
            require(loadedProfile.role == UserRole.ADMIN) { "El usuario no corresponde al panel Admin" }
            // The tenant read here was just saved by loadCloudProfile, so this tests the admin's
            // own restaurant code.
            if (tenantStore.current()?.restaurantCode == "demo") {
                runCatching { BackendApi.call("syncDemoSession") }
            }
            runCatching { recordLoginEvent() }
            loadedProfile
        } catch (exception: Throwable) {
            // loadCloudProfile may have stored the profile and tenant of an account refused here.
            localUser = null
            tenantStore.clear()
            FirebaseAuth.getInstance().signOut()
            throw exception
        }
    }

    suspend fun registerRestaurantAdmin(
        ownerName: String,
        ownerTaxId: String,
        restaurantName: String,
        phone: String,
        username: String,
        password: String,
        verificationCode: String
    ): AdminInternalOnboardingResult {
        // The backend creates the account and restaurant; this method then signs in with the same
        // username and password to open the session.
        require(!AppConfig.demoMode) { "El registro comercial requiere conexión con Firebase" }
        val normalizedUsername = normalizeLocalUsername(username)
        val created = BackendApi.callPublic(
            "registerRestaurantAdminInternal",
            mapOf(
                "restaurantName" to restaurantName.trim(),
                "ownerName" to ownerName.trim(),
                "ownerTaxId" to ownerTaxId.filter(Char::isDigit),
                "phone" to phone.trim(),
                "username" to normalizedUsername,
                "password" to password,
                "verificationCode" to verificationCode
            )
        )
        val restaurantId = created["restaurantId"]?.toString().orEmpty()
        val restaurantCode = created["restaurantCode"]?.toString().orEmpty()
        val createdRestaurantName = created["restaurantName"]?.toString().orEmpty()
        // Both identifiers must come back in the response; an empty or missing field fails here,
        // before any Firebase sign-in.
        require(restaurantId.isNotBlank() && restaurantCode.isNotBlank()) { "No se pudo resolver el restaurante" }

        val email = "admin.$normalizedUsername@cuentas.example"
        val credential = FirebaseAuth.getInstance()
            .signInWithEmailAndPassword(email, firebasePassword(password))
            .awaitResult()
        val uid = credential.user?.uid ?: error("No se pudo iniciar la cuenta creada")
        val profile = loadCloudProfile(uid, restaurantCode)
        // loadCloudProfile has already saved a tenant with the Firestore name; this overwrites it
        // with the name the backend returned.
        tenantStore.save(TenantSession(uid, restaurantId, restaurantCode, createdRestaurantName))
        runCatching { recordLoginEvent() }
        return AdminInternalOnboardingResult(
            profile,
            restaurantId,
            restaurantCode,
            createdRestaurantName,
            true
        )
    }

    suspend fun verifyAdminAccessCode(code: String): Boolean {
        // With no session in memory or restorable the answer is false rather than an error; a
        // non-admin session throws instead.
        val admin = localUser ?: restoreAuthenticatedProfile() ?: return false
        require(admin.role == UserRole.ADMIN) { "Esta verificación corresponde al Admin" }
        // Demo mode accepts "demo" in any letter case, e.g. " DEMO ".
        if (AppConfig.demoMode) return code.trim().equals("demo", ignoreCase = true)
        val verification = BackendApi.call(
            "verifyAdminAccessCode",
            mapOf("code" to code.trim())
        )
        // Only a Boolean true counts; a missing field or a string "true" gives false.
        return verification["verified"] == true
    }

    suspend fun restoreRememberedProfile(): UserProfile? {
        // With remembering off, any Firebase user and tenant left from the last run are cleared so
        // the app starts signed out.
        if (!rememberedSession.enabled) {
            if (!AppConfig.demoMode) FirebaseAuth.getInstance().signOut()
            tenantStore.clear()
            return null
        }
        if (!AppConfig.demoMode) {
            // Cloud mode resumes from Firebase's own persisted user rather than the remembered
            // username.
            return restoreAuthenticatedProfile()
        }

        // A remembered username that no longer exists, or whose user is now inactive, wipes the
        // remembered session so the next start does not retry it.
        val profile = local.findUser(rememberedSession.username) ?: run {
            rememberedSession.clearSession()
            return null
        }
        if (!profile.active) {
            rememberedSession.clearSession()
            return null
        }
        localUser = profile
        tenantStore.save(
            if (profile.role == UserRole.SUPER_ADMIN) {
                TenantSession(
                    uid = profile.uid,
                    restaurantId = "platform-owner",
                    restaurantCode = "superadmin",
                    restaurantName = "plataforma.example"
                )
            } else {
                TenantSession(
                    uid = profile.uid,
                    restaurantId = "demo-restaurant",
                    restaurantCode = "demo",
                    restaurantName = "Restaurante Demo"
                )
            }
        )
        return profile
    }

    fun setRememberedSession(profile: UserProfile, remember: Boolean) {
        // Passing false wipes the remembered session, including its stored username.
        if (remember) rememberedSession.save(profile.username) else rememberedSession.clearSession()
    }

    fun lastRestaurantCode(): String = rememberedSession.lastRestaurantCode

    private fun parseRestaurantLogin(raw: String): Pair<String, String> {
        val normalized = raw.trim().lowercase()
        val separator = normalized.indexOf('.')
        // The first dot must sit at index 2 or later and before the last character; "ab.c" passes
        // this check but then fails the code length rule, and "ceviche01.mesero.x" yields the
        // username "x", which is too short.
        require(separator in 2 until normalized.lastIndex) {
            "Ingresa tu acceso como código.usuario (ejemplo: ceviche01.mesero)"
        }
        return normalizeRestaurantCode(normalized.substring(0, separator)) to
            normalizeLocalUsername(normalized.substring(separator + 1))
    }

    private fun normalizeRestaurantCode(raw: String): String {
        // Only a-z, 0-9 and hyphen are kept, and the 3 to 32 length applies after stripping.
        val normalized = raw.trim().lowercase().replace(Regex("[^a-z0-9-]"), "")
        require(normalized.length in 3..32) { "Código de restaurante inválido" }
        return normalized
    }

    private fun normalizeLocalUsername(raw: String): String {
        // Everything up to the last dot is dropped, so "ceviche01.mesero" and "mesero" both give
        // "mesero"; underscore is allowed here but not in restaurant codes.
        val normalized = raw.trim().lowercase().substringAfterLast('.').replace(Regex("[^a-z0-9_-]"), "")
        require(normalized.length in 3..32) { "Usuario inválido" }
        return normalized
    }

    suspend fun restoreAuthenticatedProfile(): UserProfile? {
        if (AppConfig.demoMode) return null
        val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return null
        // A failed token fetch counts as no superAdmin claim, so the user goes down the ordinary
        // restaurant-profile route.
        val token = runCatching { firebaseUser.getIdToken(false).awaitResult() }.getOrNull()
        val isSuperAdmin = token?.claims?.get("superAdmin") == true
        if (!isSuperAdmin) {
            // Any loadCloudProfile error, including a disabled or unassigned account, turns into
            // null instead of propagating.
            return runCatching { loadCloudProfile(firebaseUser.uid) }.getOrNull()
        }

        val snapshot = FirebaseFirestore.getInstance().collection("users").document(firebaseUser.uid).get().awaitResult()
        // The sign-in gates hold here too: a missing, disabled or no longer Super Admin profile is
        // not restored.
        if (!snapshot.exists() || snapshot.getString("role") != "SUPER_ADMIN" || snapshot.getBoolean("active") == false) return null
        // A Super Admin document without a username falls back to "superadmin01", the only name
        // signInSuperAdmin accepts.
        return UserProfile(
            uid = firebaseUser.uid,
            username = snapshot.getString("username") ?: "superadmin01",
            displayName = snapshot.getString("displayName") ?: "Propietario de la plataforma",
            role = UserRole.SUPER_ADMIN,
            active = snapshot.getBoolean("active") ?: true,
            mustChangePassword = snapshot.getBoolean("mustChangePassword") ?: false
        ).also {
            localUser = it
            tenantStore.save(
                TenantSession(
                    uid = it.uid,
                    restaurantId = "platform-owner",
                    restaurantCode = "superadmin",
                    restaurantName = "plataforma.example"
                )
            )
        }
    }

    /**
     * Clears memory, tenant and remembered login together; Firebase is signed out only in cloud
     * mode, where it holds a session.
     */
    fun signOut() {
        localUser = null
        tenantStore.clear()
        rememberedSession.clearSession()
        if (!AppConfig.demoMode) {
            FirebaseAuth.getInstance().signOut()
        }
    }

    fun requiresLocalAdminAccessSetup(profile: UserProfile): Boolean {
        // Always false in cloud mode, whatever LocalStore holds.
        return AppConfig.demoMode && local.requiresAdminAccessSetup(profile)
    }

    fun customizeLocalAdminAccess(
        profile: UserProfile,
        username: String,
        pin: String
    ): UserProfile {
        require(AppConfig.demoMode) { "Esta personalización corresponde a la cuenta local" }
        // Only the user of the current session can change its own local access.
        require(localUser?.uid == profile.uid) { "La sesión Administrador no está activa" }
        val updated = local.customizeAdminAccess(profile, username, pin)
        localUser = updated
        // The tenant session is rewritten only if it belonged to this profile, in case the updated
        // profile carries a different uid.
        tenantStore.current()?.takeIf { it.uid == profile.uid }?.let { session ->
            tenantStore.save(session.copy(uid = updated.uid))
        }
        return updated
    }

    fun keepDefaultLocalAdminAccess(profile: UserProfile) {
        require(AppConfig.demoMode && profile.role == UserRole.ADMIN) {
            "Esta opción pertenece al acceso Administrador local"
        }
        local.keepDefaultAdminAccess()
    }

    suspend fun uploadProfilePhoto(profile: UserProfile, uri: Uri): String {
        if (AppConfig.demoMode) {
            val photoUrl = uri.toString()
            val updated = profile.copy(photoUrl = photoUrl)
            // Demo mode stores the URI string as the photo URL and rewrites the user list,
            // replacing the entry with the matching uid.
            val users = local.loadUsers().map { stored -> if (stored.uid == profile.uid) updated else stored }
            local.saveUsers(users)
            localUser = updated
            return photoUrl
        }
        // The tenant session must belong to this profile before anything is uploaded.
        tenantStore.requireFor(profile.uid)
        val result = BackendApi.uploadImage(appContext, "uploadProfilePhoto", uri)
        val url = result["url"]?.toString()
        // Only a non-blank https URL is accepted; the cloud path returns it without changing
        // localUser.
        check(!url.isNullOrBlank() && url.startsWith("https://")) {
            "El servidor no devolvió la fotografía actualizada"
        }
        return url
    }

    /**
     * Checks run in order: user document exists, it names a restaurant, its code matches the
     * expected one when given, and the user is active. The tenant and localUser are saved only
     * after every check passes, so a rejected account leaves neither set by this call.
     */
    private suspend fun loadCloudProfile(uid: String, expectedRestaurantCode: String? = null): UserProfile {
        val firestore = FirebaseFirestore.getInstance()

        val globalSnapshot = firestore.collection("users").document(uid).get().awaitResult()
        check(globalSnapshot.exists()) { "Perfil de usuario no encontrado" }

        val restaurantId = globalSnapshot.getString("restaurantId").orEmpty()
        val restaurantCode = globalSnapshot.getString("restaurantCode").orEmpty()
        require(restaurantId.isNotBlank() && restaurantCode.isNotBlank()) {
            "Esta cuenta todavía no pertenece a un restaurante"
        }
        check(expectedRestaurantCode.isNullOrBlank() || restaurantCode == expectedRestaurantCode) {
            "El código de restaurante no corresponde a esta cuenta"
        }

        val profile = TenantPaths.profileFromGlobal(
            uid = uid,
            username = globalSnapshot.getString("username").orEmpty(),
            displayName = globalSnapshot.getString("displayName").orEmpty(),
            role = globalSnapshot.getString("role").orEmpty(),
            active = globalSnapshot.getBoolean("active") ?: true,
            photoUrl = globalSnapshot.getString("photoUrl").orEmpty()
        )
        check(profile.active) { "El acceso de este usuario está deshabilitado" }

        val restaurantSnapshot = firestore
            .collection("restaurants")
            .document(restaurantId)
            .get()
            .awaitResult()
        // A missing restaurant document or name field gives an empty name rather than an error.
        val restaurantName = restaurantSnapshot.getString("name").orEmpty()

        tenantStore.save(
            TenantSession(
                uid = uid,
                restaurantId = restaurantId,
                restaurantCode = restaurantCode,
                restaurantName = restaurantName
            )
        )
        localUser = profile
        return profile
    }

    private suspend fun recordLoginEvent() {
        // Demo mode has no backend, so no event is sent.
        if (AppConfig.demoMode) return
        BackendApi.call("recordLoginEvent")
    }

    // Demo accounts always sign in against the shared "demo" restaurant code.
    private val demoUsernames = setOf("demo01", "meserodemo01", "deliverydemo01")

    /**
     * Both helpers trim the input before adding a fixed prefix, so " 1234 " and "1234" give the
     * same Firebase password.
     */
    companion object {
        // Local PINs are turned into Firebase passwords by adding a fixed prefix.
        fun firebasePassword(pin: String): String = "PASSWORD_PREFIX_PLACEHOLDER#${pin.trim()}"

        // Super Admin passwords use a different fixed prefix from restaurant PINs, so the same
        // input gives different Firebase passwords on the two routes.
        fun superAdminFirebasePassword(password: String): String =
            "SUPER_ADMIN_PASSWORD_PREFIX_PLACEHOLDER#${password.trim()}"
    }
}
