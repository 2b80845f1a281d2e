/*
 * Suspends until the manager's NSD discovery for the given service type returns its printers.
 */
package com.oblavan.app.service

import com.oblavan.app.model.DiscoveredPrinter

suspend fun lookupNsdService(manager: EscPosPrinterManager, serviceType: String): List<DiscoveredPrinter> =
    manager.discoverNsdService(serviceType)
