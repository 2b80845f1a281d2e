package com.oblavan.app.model

/**
 * Configuración de una impresora.
 * Compatible: Bluetooth, WiFi/LAN, USB.
 */
data class PrinterDeviceConfig(
    val enabled: Boolean = false,
    val protocol: PrinterProtocol = PrinterProtocol.WIFI,
    val name: String = "",

    // Dirección del dispositivo según el protocolo.
    val address: String = "",
    // WiFi/LAN: puerto (por defecto 9100).
    val port: Int = 9100,
    // Solo USB: identificadores del dispositivo.
    val usbVendorId: Int = 0,
    val usbProductId: Int = 0,
    val paperWidth: PrinterPaperWidth = PrinterPaperWidth.MM80,
    val target: PrinterTarget = PrinterTarget.KITCHEN
)
