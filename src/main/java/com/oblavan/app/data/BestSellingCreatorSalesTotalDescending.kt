/*
 * Wraps another comparator and consults salesTotal descending only when that comparator returns
 * zero, giving a two-level ordering of creator sales rows.
 */
package com.oblavan.app.data

import com.oblavan.app.model.OrderCreatorSalesRow
import kotlin.comparisons.compareValues

class BestSellingCreatorSalesTotalDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val previousResult = previous.compare(p0, p1)
        // On a tie, the higher sales total comes first
        return if (previousResult != 0) {
            previousResult
        } else {
            // For example, tied rows with totals 80.0 and 120.0 sort as 120.0, then 80.0.
            compareValues((p1 as OrderCreatorSalesRow).salesTotal, (p0 as OrderCreatorSalesRow).salesTotal)
        }
    }
}
