/*
 * Sorts daily closures by closedAt descending, putting the latest closure first.
 */
package com.oblavan.app.data

import com.oblavan.app.model.DailyClosure
import kotlin.comparisons.compareValues

class LoadLocalClosedAtDescending<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as DailyClosure).closedAt, (p0 as DailyClosure).closedAt)
    }
}
