/*
 * Runnable that, when run, ends a pairing wait through finishPairing with a "took too long" error,
 * using the same finished flag, handler, continuation and receiver reference as the other pairing
 * callbacks.
 */
package com.oblavan.app.service

import android.content.BroadcastReceiver
import android.os.Handler

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class PairingTimeoutRunnable(
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val manager: EscPosPrinterManager,
    private val cont: CancellableContinuation<Unit>,
    private val receiverRef: Ref.ObjectRef<BroadcastReceiver?>
) : Runnable {
    override fun run() {
        EscPosPrinterManager.finishPairing(finished, handler, manager, cont, receiverRef, IllegalStateException("El emparejamiento tardó demasiado"))
    }
}
