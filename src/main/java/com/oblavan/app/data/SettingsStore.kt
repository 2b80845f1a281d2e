/*
 * Keeps the dark-mode flag in a local preferences DataStore, read as a Flow and written by a
 * suspending edit.
 */
package com.oblavan.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Modo oscuro — persistida local (DataStore), no depende de Firebase.
private val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {
    private val darkKey = booleanPreferencesKey("dark_mode")

    // Re-emits on every store change; an unset key maps to false, so light mode is the default.
    val darkMode: Flow<Boolean> = context.dataStore.data.map { it[darkKey] ?: false }

    suspend fun setDarkMode(value: Boolean) {
        context.dataStore.edit { it[darkKey] = value }
    }
}
