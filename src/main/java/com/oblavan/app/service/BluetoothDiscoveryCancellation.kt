/*
 * Adapts Bluetooth discovery cleanup into a (Throwable?) -> Unit callback that can be registered
 * for cancellation. Invoking it passes the captured finished flag, handler, collected printers,
 * adapter and receiver reference to finishBluetoothDiscovery.
 */
package com.oblavan.app.service

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.os.Handler
import com.oblavan.app.model.DiscoveredPrinter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class BluetoothDiscoveryCancellation(
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val manager: EscPosPrinterManager,
    private val cont: CancellableContinuation<List<DiscoveredPrinter>>,
    private val values: LinkedHashMap<String, DiscoveredPrinter>,
    private val adapter: BluetoothAdapter,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so cancellation follows the same path as the ACTION_DISCOVERY_FINISHED
     * broadcast.
     */
    override fun invoke(cause: Throwable?) {
        finishBluetoothDiscovery(finished, handler, manager, cont, values, adapter, receiver)
    }
}
