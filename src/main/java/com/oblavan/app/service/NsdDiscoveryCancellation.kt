/*
 * Cancellation callback for NSD discovery that clears all pending handler callbacks and messages,
 * then stops discovery for the listener.
 */
package com.oblavan.app.service

import android.net.nsd.NsdManager
import android.os.Handler

internal class NsdDiscoveryCancellation(
    private val handler: Handler,
    private val manager: EscPosPrinterManager,
    private val nsd: NsdManager,
    private val listener: NsdManager.DiscoveryListener,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        handler.removeCallbacksAndMessages(null)
        // Any exception from stopping discovery is swallowed.
        @Suppress("TooGenericExceptionCaught")
        runCatching { nsd.stopServiceDiscovery(listener) }
    }
}
