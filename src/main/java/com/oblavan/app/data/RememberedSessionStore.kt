/*
 * Persists a remember-me flag, a normalized username and the last restaurant code in app-private
 * SharedPreferences. Each property reads the preferences on every access, so it reflects the
 * latest applied write.
 */
package com.oblavan.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Guarda en el dispositivo el último usuario recordado por quien marcó
 * “Recordar sesión” y el último código de restaurante usado.
 *
 * La contraseña nunca se guarda en este archivo.
 */
class RememberedSessionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "mirestaurante_remembered_session_v12",
            Context.MODE_PRIVATE
        )

    /**
     * Reads false until save runs, and false again after clearSession removes the key.
     */
    val enabled: Boolean get() = prefs.getBoolean(KEY_ENABLED, false)

    val username: String get() =
        prefs.getString(KEY_USERNAME, "").orEmpty()

    val lastRestaurantCode: String get() =
        prefs.getString(KEY_LAST_RESTAURANT_CODE, "").orEmpty()

    /**
     * Stores the username trimmed and lowercased, so " Admin " becomes "admin". apply writes
     * asynchronously.
     */
    fun save(username: String) {
        prefs.edit()
            .putBoolean(KEY_ENABLED, true)
            .putString(KEY_USERNAME, username.trim().lowercase())
            .apply()
    }

    fun rememberRestaurantCode(code: String) {
        val cleanCode = code.trim().lowercase()
        // A blank code returns early, so the previously stored code is kept rather than
        // overwritten with an empty value.
        if (cleanCode.isBlank()) return

        prefs.edit()
            .putString(KEY_LAST_RESTAURANT_CODE, cleanCode)
            .apply()
    }

    /**
     * Removes only the flag and the username, so the last restaurant code survives sign-out.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_ENABLED)
            .remove(KEY_USERNAME)
            .apply()
    }

    private companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_USERNAME = "username"
        private const val KEY_LAST_RESTAURANT_CODE = "last_restaurant_code"
    }
}
