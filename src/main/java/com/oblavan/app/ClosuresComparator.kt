/*
 * Sorts daily closures oldest first by their opening time, using the closing time when no positive
 * opening time is set.
 */
package com.oblavan.app

import com.oblavan.app.model.DailyClosure

internal class ClosuresComparator : java.util.Comparator<DailyClosure> {
    override fun compare(left: DailyClosure, right: DailyClosure): Int {
        // An openedAt of 0 or less counts as unset, so openedAt 0 with closedAt 500 sorts as 500.
        val leftDate = left.openedAt.takeIf { it > 0 } ?: left.closedAt
        val rightDate = right.openedAt.takeIf { it > 0 } ?: right.closedAt
        return compareValues(leftDate, rightDate)
    }
}
