/*
 * Applies the wrapped comparator first and breaks its ties by salesTotal descending, so product
 * rows get a two-level ordering.
 */
package com.oblavan.app.data

import com.oblavan.app.model.ProductSalesRow
import kotlin.comparisons.compareValues

class BestSellingProductsSalesTotalDescending1<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val previousResult = previous.compare(p0, p1)
        // On a tie, the higher sales total comes first
        return if (previousResult != 0) {
            previousResult
        } else {
            // For example, tied rows with totals 15.5 and 40.0 sort as 40.0 first.
            compareValues((p1 as ProductSalesRow).salesTotal, (p0 as ProductSalesRow).salesTotal)
        }
    }
}
