/*
 * Prints one order on several printers at once: each destination gets its own async job running
 * printOrderTo, and awaitAll returns the results in the same order as destinations, or an empty
 * list if there are none.
 */
package com.oblavan.app.service

import android.graphics.Bitmap
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.printOrderResults(
    destinations: List<PrinterDeviceConfig>,
    manager: EscPosPrinterManager,
    order: RestaurantOrder,
    profile: RestaurantProfile,
    logo: Bitmap,
    previousOrder: RestaurantOrder?,
): List<Result<Unit>> = destinations.map { config ->
    async { printOrderTo(config, manager, order, profile, logo, previousOrder) }
}.awaitAll()
