package com.oblavan.app.service

import com.oblavan.app.model.DiscoveredPrinter
import kotlin.comparisons.compareValues

/**
 * Comparator principal: ordena por el ordinal del protocolo.
 */
internal class ProtocolOrderComparator : Comparator<DiscoveredPrinter> {
    /**
     * Follows PrinterProtocol declaration order, so reordering the enum changes the sort.
     */
    override fun compare(a: DiscoveredPrinter, b: DiscoveredPrinter): Int =
        compareValues(a.protocol.ordinal, b.protocol.ordinal)
}
