package com.oblavan.app

import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.RestaurantProfile

internal object CashClosurePrinter {
    suspend fun printClosure(
        model: MainViewModel,
        closure: DailyClosure,
        profile: RestaurantProfile,
        settings: PrinterSettings
    ) {
        // Passes the closure, profile and settings unchanged to the view model's printer.
        model.printer.printCashClosure(closure, profile, settings)
    }
}
