/*
 * Ranks product sales rows by quantity descending, comparing p1's quantity before p0's.
 */
package com.oblavan.app.data

import com.oblavan.app.model.ProductSalesRow
import kotlin.comparisons.compareValues

class BestSellingProductsQuantityDescending<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as ProductSalesRow).quantity, (p0 as ProductSalesRow).quantity)
    }
}
