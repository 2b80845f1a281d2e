package com.oblavan.app.data

import kotlinx.coroutines.CoroutineScope

/**
 * Disparo backend interno que no debe afectar la operación normal: cualquier
 * fallo de la llamada se ignora. El backend es best-effort.
 */
internal suspend fun notifyInBackground(action: String, data: Map<String, Any?>) {
    // Any exception from the call is dropped and its result discarded, so callers never see a
    // backend failure.
    runCatching { BackendApi.call(action, data) }
}
