package com.oblavan.app.model

/** Impresora encontrada por discovery. */
data class DiscoveredPrinter(
    val protocol: PrinterProtocol = PrinterProtocol.BLUETOOTH,
    val name: String = "",
    val address: String = "",
    val port: Int = 9100,
    val paired: Boolean = false
)
