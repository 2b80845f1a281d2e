/*
 * Prints a receipt on one printer and turns any exception from building or sending into a failed
 * Result instead of throwing it.
 */
package com.oblavan.app.service

import android.graphics.Bitmap
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile

internal suspend fun printReceiptTo(
    manager: EscPosPrinterManager,
    config: PrinterDeviceConfig,
    order: RestaurantOrder,
    profile: RestaurantProfile,
    logo: Bitmap,
): Result<Unit> = runCatching {
    // The ticket is built per config, so each printer can receive different bytes.
    val bytes = manager.buildReceiptTicket(order, profile, logo, config)
    manager.send(config, bytes)
}
