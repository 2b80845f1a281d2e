/*
 * Prints the same receipt on several printers concurrently, one async job per destination, and
 * collects the results in destination order.
 */
package com.oblavan.app.service

import android.graphics.Bitmap
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Since printReceiptTo wraps failures in a Result, one unreachable printer does not stop the
 * others from printing.
 */
internal suspend fun CoroutineScope.printReceiptResults(
    destinations: List<PrinterDeviceConfig>,
    manager: EscPosPrinterManager,
    order: RestaurantOrder,
    profile: RestaurantProfile,
    logo: Bitmap,
): List<Result<Unit>> = destinations.map { config ->
    async { printReceiptTo(manager, config, order, profile, logo) }
}.awaitAll()
