package com.oblavan.app

import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

// Esta función solo intenta imprimir el recibo.
// Si la impresora falla, la reservación se mantiene cobrada.
internal suspend fun MainViewModel.completeReservationPrint(
    order: RestaurantOrder,
    profile: RestaurantProfile,
    settings: PrinterSettings,
    destination: Pair<PrinterDeviceConfig, String>
) {
    // Pausa breve antes de imprimir.
    delay(100)

    // La impresión tiene un límite de 20 segundos.
    val printingResult = runCatching {
        // runCatching also catches the timeout after 20_000 ms, so a print failure only changes
        // the message; the reservation stays charged.
        withTimeout(20_000) {
            printer.printReceipt(order, profile, settings)
        }
    }

    // channelSequence is padded to three digits: 7 shows as "#007", while 1234 stays "#1234".
    _message.value = if (printingResult.isSuccess) {
        "Recibo de la reservación #${order.channelSequence.toString().padStart(3, '0')} impreso en ${destination.second}"
    } else {
        "La reservación quedó cobrada, pero no se pudo imprimir el recibo. Revisa la impresora y utiliza Reimprimir."
    }
}
