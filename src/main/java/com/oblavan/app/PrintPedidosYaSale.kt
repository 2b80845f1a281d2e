package com.oblavan.app

import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder

internal suspend fun MainViewModel.printPedidosYaSale(order: RestaurantOrder, target: PrinterTarget) {
    // Uses the printers and profile values current at call time; failures reach the caller.
    printer.printOrder(order, target, printers.value, restaurantProfile.value)
}
