/*
 * Persists one tenant session in private shared preferences under fixed keys, so each save
 * replaces the last. save writes it, current reads it back or returns null, requireFor also checks
 * that it belongs to the given user, and clear wipes it.
 */
package com.oblavan.app.data

import android.content.Context
import android.content.SharedPreferences

class TenantStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "oblavan_tenant_session_v1"
        private const val KEY_UID = "uid"
        private const val KEY_RESTAURANT_ID = "restaurant_id"
        private const val KEY_RESTAURANT_CODE = "restaurant_code"
        private const val KEY_RESTAURANT_NAME = "restaurant_name"
    }

    fun save(session: TenantSession) {
        // Only uid and restaurantId are required; code and name may be blank.
        if (session.uid.isBlank() || session.restaurantId.isBlank()) {
            throw IllegalArgumentException("Sesión de restaurante inválida")
        }
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // following current() sees them.
        prefs.edit()
            .putString(KEY_UID, session.uid)
            .putString(KEY_RESTAURANT_ID, session.restaurantId)
            .putString(KEY_RESTAURANT_CODE, session.restaurantCode)
            .putString(KEY_RESTAURANT_NAME, session.restaurantName)
            .apply()
    }

    fun current(): TenantSession? {
        val uid = prefs.getString(KEY_UID, "").orEmpty()
        val restaurantId = prefs.getString(KEY_RESTAURANT_ID, "").orEmpty()
        // The required fields are checked again on read, so a cleared or partial store gives null.
        if (uid.isBlank() || restaurantId.isBlank()) return null
        return TenantSession(
            uid = uid,
            restaurantId = restaurantId,
            restaurantCode = prefs.getString(KEY_RESTAURANT_CODE, "").orEmpty(),
            restaurantName = prefs.getString(KEY_RESTAURANT_NAME, "").orEmpty(),
        )
    }

    fun requireFor(uid: String): TenantSession {
        val session = current()
            ?: throw IllegalStateException("No se encontró el restaurante de esta sesión")
        // A session saved for a different uid is rejected, not reused.
        if (session.uid != uid) throw IllegalArgumentException("La sesión pertenece a otro usuario")
        return session
    }

    fun clear() {
        // Removes every key in this preferences file.
        prefs.edit().clear().apply()
    }
}
