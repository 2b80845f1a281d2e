package com.oblavan.app

import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder

suspend fun MainViewModel.saveReservation(order: RestaurantOrder) {
    // Each print is caught on its own, so a kitchen failure still lets the cashier copy print.
    val kitchenResult = runCatching { printer.printOrder(order, PrinterTarget.KITCHEN, printers.value, restaurantProfile.value) }
    val cashierResult = runCatching { printer.printOrder(order, PrinterTarget.CASHIER, printers.value, restaurantProfile.value) }
    _message.value = when {
        // The sequence is padded to three digits (7 becomes 007); only the full-success message
        // shows it.
        kitchenResult.isSuccess && cashierResult.isSuccess -> "Reservación #${order.channelSequence.toString().padStart(3, '0')} guardada e impresa en Cocina y Caja"
        kitchenResult.isSuccess -> "Reservación guardada e impresa en Cocina; revisa la impresora de Caja"
        cashierResult.isSuccess -> "Reservación guardada e impresa en Caja; revisa la impresora de Cocina"
        else -> "Reservación guardada, pero revisa las impresoras de Cocina y Caja"
    }
}
