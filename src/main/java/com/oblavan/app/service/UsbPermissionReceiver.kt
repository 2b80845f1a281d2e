/*
 * Bridges the USB permission broadcast to a suspended coroutine: the receiver holds the pending
 * continuation, unregisters itself on the matching broadcast, and then resumes or fails it based
 * on the grant flag.
 */
package com.oblavan.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

// Resumes the pending permission request when the USB permission broadcast arrives.
class UsbPermissionReceiver(
    private val action: String,
    private val continuation: CancellableContinuation<Unit>,
    private val manager: EscPosPrinterManager,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts with another action are ignored, so the receiver stays registered and the
        // coroutine keeps waiting.
        if (intent == null || intent.action != action) return
        // Unregistering first makes the receiver one-shot, and any error while unregistering is
        // swallowed.
        runCatching { manager.context.unregisterReceiver(this) }
        // A missing extra counts as denied.
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        if (granted) {
            continuation.resume(Unit)
        } else {
            continuation.resumeWithException(IllegalStateException("Permiso USB denegado"))
        }
    }
}
