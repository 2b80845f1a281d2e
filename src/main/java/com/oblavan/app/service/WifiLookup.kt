/*
 * Suspends until the manager's NSD printer discovery returns its list.
 */
package com.oblavan.app.service

import com.oblavan.app.model.DiscoveredPrinter

suspend fun lookupWifiPrinters(manager: EscPosPrinterManager): List<DiscoveredPrinter> =
    manager.discoverNsdPrinters()
