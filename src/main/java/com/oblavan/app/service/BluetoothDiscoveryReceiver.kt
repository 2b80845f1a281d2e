/*
 * Turns Bluetooth discovery broadcasts into DiscoveredPrinter entries in a shared map. When the
 * discovery-finished broadcast arrives, it hands that map and the rest of the discovery state to
 * finishBluetoothDiscovery, together with the continuation waiting for the printer list.
 */
package com.oblavan.app.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.PrinterProtocol
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class BluetoothDiscoveryReceiver(
    private val values: LinkedHashMap<String, DiscoveredPrinter>,
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val manager: EscPosPrinterManager,
    private val cont: CancellableContinuation<List<DiscoveredPrinter>>,
    private val adapter: BluetoothAdapter,
    private val receiver: Ref.ObjectRef<BroadcastReceiver?>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent has no action or device, so it is ignored.
        if (intent == null) return
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // From API 33 the typed getParcelableExtra overload is used; older versions fall
                // back to the deprecated untyped call.
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice::class.java,
                    )
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                }
                // A found broadcast without a device extra adds nothing.
                device?.let {
                    // Entries are keyed by address, so a device reported twice replaces its
                    // earlier entry and keeps its first position in the insertion-ordered map. A
                    // missing name becomes "Dispositivo " plus the last five address characters,
                    // so 00:11:22:33:44:55 gives "Dispositivo 44:55". The port is fixed at 0, and
                    // paired is true only for BOND_BONDED.
                    values[it.address] = DiscoveredPrinter(
                        protocol = PrinterProtocol.BLUETOOTH,
                        name = it.name ?: "Dispositivo ${it.address.takeLast(5)}",
                        address = it.address,
                        port = 0,
                        paired = it.bondState == BluetoothDevice.BOND_BONDED,
                    )
                }
            }
            // This is the normal way a completed scan ends and hands its collected printers back.
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                finishBluetoothDiscovery(finished, handler, manager, cont, values, adapter, receiver)
            }
        }
    }
}
