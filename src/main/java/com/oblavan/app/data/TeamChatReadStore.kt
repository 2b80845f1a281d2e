/*
 * Stores, per restaurant and user, the last chat read time in private shared preferences.
 */
package com.oblavan.app.data

import android.content.Context

class TeamChatReadStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("mirestaurante_team_chat_read_v1", Context.MODE_PRIVATE)

    /**
     * Each restaurant-user pair gets its own key and timestamp.
     */
    private fun key(restaurantId: String, uid: String) = "read_${restaurantId}_$uid"

    /**
     * Returns 0 when nothing was stored.
     */
    fun lastRead(restaurantId: String, uid: String): Long =
        prefs.getLong(key(restaurantId, uid), 0L)

    fun markRead(restaurantId: String, uid: String, at: Long) {
        // Blank ids are skipped instead of being written.
        if (restaurantId.isBlank() || uid.isBlank()) return
        prefs.edit().putLong(key(restaurantId, uid), at).apply()
    }
}
