/*
 * Sorts restaurant tables in ascending order of number, comparing the first argument against the
 * second.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantTable
import kotlin.comparisons.compareValues

class AddTableSortedBy2<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as RestaurantTable).number, (p1 as RestaurantTable).number)
    }
}
