package com.oblavan.app.model

/**
 * Cuenta de usuario de la plataforma, con su restaurante asociado.
 */
data class PlatformUserAccount(
    val uid: String = "",
    val username: String = "",
    val displayName: String = "",
    val role: UserRole = UserRole.STAFF,
    val active: Boolean = true,
    val authProvider: String = "PIN",
    val restaurantId: String = "",
    val restaurantCode: String = "",
    val createdAt: Long = 0L
) {
    /**
     * The comparison ignores case, so "google" also counts. The default provider "PIN" gives
     * false, and only exactly "GOOGLE" in any case gives true.
     */
    val usesGoogle: Boolean
        get() = authProvider.equals("GOOGLE", ignoreCase = true)

    /** El PIN solo se restablece en cuentas de tipo PIN o PASSWORD y nunca en super admin. */
    val canResetPin: Boolean
        get() = authProvider.uppercase() in setOf("PIN", "PASSWORD") &&
            role != UserRole.SUPER_ADMIN
}
