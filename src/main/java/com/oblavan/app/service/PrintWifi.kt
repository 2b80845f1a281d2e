/*
 * Sends ready-made bytes to a network printer over a raw TCP socket, opening one connection per
 * call and closing it once the bytes are flushed.
 */
package com.oblavan.app.service

import com.oblavan.app.model.PrinterDeviceConfig
import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun printWifi(
    config: PrinterDeviceConfig,
    bytes: ByteArray,
) {
    // A blank address fails before any socket is opened, with a message naming the printer.
    if (config.address.isBlank()) {
        throw IllegalArgumentException("Configura la IP de la impresora ${config.name}")
    }
    Socket().use { socket ->
        // Connect timeout in milliseconds.
        socket.connect(InetSocketAddress(config.address, config.port), 4000)
        // The stream and socket both close even if the write throws.
        socket.getOutputStream().use { output ->
            output.write(bytes)
            output.flush()
        }
    }
}
