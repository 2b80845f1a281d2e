package com.oblavan.app

import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.PrinterProtocol

suspend fun MainViewModel.pairPrinter(device: DiscoveredPrinter): String {
    // Non-Bluetooth devices throw IllegalArgumentException before any pairing is attempted.
    require(device.protocol == PrinterProtocol.BLUETOOTH) { "Este equipo no requiere emparejamiento Bluetooth" }
    printer.pairBluetoothDevice(device.address)
    // Refreshes the discovered list once pairing returns.
    _discoveredPrinters.value = printer.discoverPrinters()
    return "${device.name} quedó emparejado"
}
