/*
 * Orders daily closures by closedAt descending, so the closure with the latest closedAt sorts
 * first.
 */
package com.oblavan.app.data

import com.oblavan.app.model.DailyClosure
import kotlin.comparisons.compareValues

class AttachFirebaseClosuresSortedByDescending1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as DailyClosure).closedAt, (p0 as DailyClosure).closedAt)
    }
}
