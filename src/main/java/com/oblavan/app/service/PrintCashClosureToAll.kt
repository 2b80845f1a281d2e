/*
 * Prints the same cash closure to every destination concurrently, with one async child per printer
 * in the receiving scope.
 */
package com.oblavan.app.service

import android.graphics.Bitmap

import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.RestaurantProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.printCashClosureToAll(
    destinations: List<PrinterDeviceConfig>,
    manager: EscPosPrinterManager,
    closure: DailyClosure,
    profile: RestaurantProfile,
    logo: Bitmap?
) = destinations.map { device -> async { printCashClosureTo(manager, device, closure, profile, logo) } }.awaitAll()
