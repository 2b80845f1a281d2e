/*
 * Cancellation callback for a pairing wait that ends it through finishPairing with a cancellation
 * error, sharing its state with the bond receiver and the timeout runnable.
 */
package com.oblavan.app.service

import android.content.BroadcastReceiver
import android.os.Handler

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class PairingCancelHandler(
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val manager: EscPosPrinterManager,
    private val cont: CancellableContinuation<Unit>,
    private val receiverRef: Ref.ObjectRef<BroadcastReceiver?>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The cause is ignored, and the same fixed "pairing cancelled" exception is passed every
        // time.
        EscPosPrinterManager.finishPairing(finished, handler, manager, cont, receiverRef, IllegalStateException("Emparejamiento cancelado"))
    }
}
