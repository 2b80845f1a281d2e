package com.oblavan.app.ui

import com.oblavan.app.model.DailyClosure
import kotlin.comparisons.compareValues

/** Ordena los cierres del más antiguo al más reciente según la apertura, o el cierre si no hay apertura. */
private class ClosureTimeOrder : Comparator<DailyClosure> {
    /**
     * An openedAt of zero or below falls back to closedAt. Example: opened 0, closed 500 sorts
     * before opened 800.
     */
    override fun compare(a: DailyClosure, b: DailyClosure): Int = compareValues(
        a.openedAt.takeIf { it > 0 } ?: a.closedAt,
        b.openedAt.takeIf { it > 0 } ?: b.closedAt,
    )
}
