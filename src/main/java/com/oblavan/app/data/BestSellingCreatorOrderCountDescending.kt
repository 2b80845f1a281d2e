/*
 * Ranks creator sales rows with the most orders first by passing p1's orderCount before p0's.
 */
package com.oblavan.app.data

import com.oblavan.app.model.OrderCreatorSalesRow
import kotlin.comparisons.compareValues

class BestSellingCreatorOrderCountDescending<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as OrderCreatorSalesRow).orderCount, (p0 as OrderCreatorSalesRow).orderCount)
    }
}
