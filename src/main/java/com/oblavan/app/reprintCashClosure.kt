package com.oblavan.app

import com.oblavan.app.model.DailyClosure

/**
 * Prints with the current profile and printer settings, not those stored at closing time.
 */
suspend fun MainViewModel.reprintCashClosure(closure: DailyClosure) {
    printer.printCashClosure(closure, restaurantProfile.value, printers.value)
}
