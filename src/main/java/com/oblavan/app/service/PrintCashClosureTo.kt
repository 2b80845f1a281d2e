/*
 * Builds a cash-closure ticket for one printer and sends it, returning a Result instead of
 * throwing.
 */
package com.oblavan.app.service

import android.graphics.Bitmap

import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.RestaurantProfile

internal suspend fun printCashClosureTo(manager: EscPosPrinterManager, config: PrinterDeviceConfig, closure: DailyClosure, profile: RestaurantProfile, logo: Bitmap?) =
    runCatching { manager.send(config, manager.buildCashClosureTicket(closure, profile, logo, config)) }
