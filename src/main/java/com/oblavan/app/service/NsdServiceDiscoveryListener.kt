/*
 * Listens for NSD discovery callbacks and resolves each service it finds. Each resolved address is
 * stored as a Wi-Fi printer in the shared concurrent map. If discovery fails to start, the
 * reference, continuation and map go to EscPosPrinterManager.finishNsdDiscovery. Lost services,
 * stop events and resolve failures change nothing, so entries are only added or replaced.
 */
package com.oblavan.app.service

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.PrinterProtocol
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class NsdServiceDiscoveryListener(
    private val nsd: NsdManager,
    private val values: ConcurrentHashMap<String, DiscoveredPrinter>,
    private val discovery: Ref.ObjectRef<NsdManager.DiscoveryListener?>,
    private val manager: EscPosPrinterManager,
    private val cont: CancellableContinuation<List<DiscoveredPrinter>>,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(serviceType: String) = Unit

    override fun onServiceFound(info: NsdServiceInfo) {
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // A resolved service without a host address is dropped.
                val host = serviceInfo.host?.hostAddress ?: return
                val port = serviceInfo.port.takeIf { it > 0 } ?: 9100
                // The key is host plus port, so one service resolved twice replaces its entry,
                // while two ports on one host give two entries.
                val key = "$host:$port"
                // A blank service name gets a default label, and every NSD entry is marked paired.
                values[key] = DiscoveredPrinter(
                    protocol = PrinterProtocol.WIFI,
                    name = serviceInfo.serviceName.ifBlank { "Impresora Wi\u2011Fi" },
                    address = host,
                    port = port,
                    paired = true,
                )
            }
        })
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

    override fun onDiscoveryStopped(serviceType: String) = Unit

    /**
     * Failing to start ends discovery at once.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        EscPosPrinterManager.finishNsdDiscovery(discovery, manager, cont, values, nsd)
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
}
