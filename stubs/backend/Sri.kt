// Part of the commercial backend's replacement (see BackendServer.kt): SRI e-invoicing.
package backend

object Sri {
    fun answer(call: Call): Map<String, Any?>? = when (call.action) {
        else -> null
    }
}
