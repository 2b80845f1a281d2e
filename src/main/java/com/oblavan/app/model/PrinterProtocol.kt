package com.oblavan.app.model

/**
 * Tipo de conexión de la impresora.
 */
enum class PrinterProtocol {
    /**
     * The protocol decides how address, port and USB identifiers are read.
     */
    BLUETOOTH, WIFI, USB
}
