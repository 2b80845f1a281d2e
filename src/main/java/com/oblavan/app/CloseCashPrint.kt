package com.oblavan.app

import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.RestaurantProfile

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

// La Caja ya quedó cerrada; aquí solo se intenta imprimir el cierre.
internal suspend fun MainViewModel.closeCashPrint(
    closure: DailyClosure,
    profile: RestaurantProfile,
    settings: PrinterSettings,
    destination: Pair<PrinterDeviceConfig, String>
) {
    // Pausa breve antes de imprimir.
    delay(100)

    // La impresión tiene un límite de 20 segundos.
    val printingResult = runCatching {
        // runCatching also catches the timeout after 20_000 ms, so a slow or failing printer only
        // changes the message; the closure stays closed.
        withTimeout(20_000) {
            printClosure(closure, profile, settings)
        }
    }

    // On failure the user is pointed to the history to reprint the closure.
    _message.value = if (printingResult.isSuccess) {
        "Cierre de Caja impreso en ${destination.second}"
    } else {
        "La Caja quedó cerrada, pero no se pudo imprimir el cierre. Revisa la impresora e imprime el cierre desde el historial."
    }
}
