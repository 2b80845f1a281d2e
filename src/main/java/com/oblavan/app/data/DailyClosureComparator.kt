/*
 * Orders daily closures by closedAt descending, since b's value is compared before a's.
 */
package com.oblavan.app.data

import com.oblavan.app.model.DailyClosure

import kotlin.comparisons.compareValues

private class DailyClosureComparator : Comparator<DailyClosure> {
    override fun compare(a: DailyClosure, b: DailyClosure): Int = compareValues(b.closedAt, a.closedAt)
}
