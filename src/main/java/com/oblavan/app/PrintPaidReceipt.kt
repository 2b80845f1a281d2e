package com.oblavan.app

import com.oblavan.app.model.RestaurantOrder

/**
 * Reads the current profile and printer list values when the print is requested.
 */
suspend fun MainViewModel.printPaidReceipt(order: RestaurantOrder) {
    printer.printReceipt(order, restaurantProfile.value, printers.value)
}
