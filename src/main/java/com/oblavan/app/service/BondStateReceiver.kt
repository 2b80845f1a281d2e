/*
 * Listens for Bluetooth bond-state broadcasts about one device address and ends a pending pairing
 * wait through EscPosPrinterManager.finishPairing: success when the device reports bonded, an
 * error when it falls back to no bond. It passes finishPairing the same finished flag, handler,
 * continuation and receiver reference that the timeout and cancellation callbacks pass.
 */
package com.oblavan.app.service

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class BondStateReceiver(
    private val address: String,
    private val finished: AtomicBoolean,
    private val handler: Handler,
    private val manager: EscPosPrinterManager,
    private val cont: CancellableContinuation<Unit>,
    private val receiverRef: Ref.ObjectRef<BroadcastReceiver?>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        // A null intent or any other broadcast action is ignored.
        if (intent == null || intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
        // API 33 and later use the typed getParcelableExtra, and older versions fall back to the
        // deprecated untyped form.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // Addresses match case-insensitively, and a missing device compares as not equal, so the
        // broadcast is skipped.
        if (device?.address.equals(address, ignoreCase = true)) {
            // Intermediate states such as BOND_BONDING match neither branch, so the wait
            // continues.
            when (device?.bondState) {
                BluetoothDevice.BOND_BONDED -> EscPosPrinterManager.finishPairing(finished, handler, manager, cont, receiverRef)
                BluetoothDevice.BOND_NONE -> EscPosPrinterManager.finishPairing(finished, handler, manager, cont, receiverRef, IllegalStateException("No se pudo emparejar el dispositivo"))
            }
        }
    }
}
