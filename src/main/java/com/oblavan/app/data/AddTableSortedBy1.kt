/*
 * Orders restaurant tables by ascending number; any element that is not a RestaurantTable fails
 * the cast.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantTable
import kotlin.comparisons.compareValues

class AddTableSortedBy1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as RestaurantTable).number, (p1 as RestaurantTable).number)
    }
}
