package com.oblavan.app

import com.oblavan.app.data.AppConfig
import com.oblavan.app.model.UserRole

suspend fun MainViewModel.signInUnified(username: String, role: UserRole, password: String, remember: Boolean, restaurantCode: String): String {
    val userCode = username.trim().lowercase()
    // The super-admin check must come before the general admin branch, which would otherwise take
    // this user.
    if (role == UserRole.ADMIN && userCode == "superadmin01") {
        // Admin sign-ins stop here without starting a session; the remember flag is held until
        // verification.
        pendingAdmin = auth.signInSuperAdmin(userCode, password)
        rememberPendingAdmin = remember
        _pendingAdminVerificationRole.value = UserRole.SUPER_ADMIN
        _superAdminBiometricRequired.value = true
        return "Credenciales válidas. Confirma tu identidad con la huella digital."
    }
    if (role == UserRole.ADMIN) {
        pendingAdmin = auth.signInAdmin(userCode, password)
        rememberPendingAdmin = remember
        _pendingAdminVerificationRole.value = UserRole.ADMIN
        _superAdminBiometricRequired.value = true
        return "Credenciales válidas. Verifica con huella o código privado del restaurante."
    }
    // In demo mode restaurantCode is ignored.
    val profile = if (AppConfig.demoMode) {
        auth.signIn(userCode, password)
    } else {
        auth.signIn(restaurantCode, userCode, password)
    }
    // Rejects an account signing into another role's panel before the session is remembered or
    // started.
    require(profile.role == role) { "El usuario no corresponde al panel seleccionado" }
    auth.setRememberedSession(profile, remember)
    startSession(profile)
    return "Bienvenido, ${profile.displayName}"
}
