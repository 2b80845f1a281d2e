package com.oblavan.app.service

import com.oblavan.app.model.DiscoveredPrinter
import kotlin.comparisons.compareValues

/**
 * Cuando [previous] da empate, ordena por nombre sin distinguir mayúsculas.
 */
internal class NameTiebreakComparator(
    private val previous: Comparator<DiscoveredPrinter>,
) : Comparator<DiscoveredPrinter> {
    /**
     * Names are compared after locale-independent lowercasing, so names that differ only in case
     * tie.
     */
    override fun compare(a: DiscoveredPrinter, b: DiscoveredPrinter): Int =
        previous.compare(a, b)
            .takeIf { it != 0 }
            ?: compareValues(a.name.lowercase(), b.name.lowercase())
}
