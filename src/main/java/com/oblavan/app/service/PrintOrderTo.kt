/*
 * Sends one order to one printer and wraps the outcome in a Result.
 */
package com.oblavan.app.service

import android.graphics.Bitmap

import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile

internal suspend fun printOrderTo(
    config: PrinterDeviceConfig,
    manager: EscPosPrinterManager,
    order: RestaurantOrder,
    profile: RestaurantProfile,
    logo: Bitmap?,
    previousOrder: RestaurantOrder?
) = runCatching {
    // previousOrder, which may be null, is passed unchanged to sendOrder.
    manager.sendOrder(order, profile, logo, previousOrder, config)
}
