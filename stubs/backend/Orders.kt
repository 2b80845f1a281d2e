// Part of the commercial backend's replacement (see BackendServer.kt): reservations, WhatsApp orders
// and settings, menu photos and menu from photos.
package backend

object Orders {
    fun answer(call: Call): Map<String, Any?>? = when (call.action) {
        else -> null
    }
}
