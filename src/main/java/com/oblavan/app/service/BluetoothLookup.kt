/*
 * Suspends until the manager's Bluetooth discovery returns its printers.
 */
package com.oblavan.app.service

import com.oblavan.app.model.DiscoveredPrinter

suspend fun lookupBluetoothPrinters(manager: EscPosPrinterManager): List<DiscoveredPrinter> =
    manager.discoverBluetoothDevices()
