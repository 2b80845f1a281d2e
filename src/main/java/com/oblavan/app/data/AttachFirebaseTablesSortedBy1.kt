/*
 * Sorts restaurant tables by number in ascending order; non-table elements fail the cast.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantTable
import kotlin.comparisons.compareValues

class AttachFirebaseTablesSortedBy1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as RestaurantTable).number, (p1 as RestaurantTable).number)
    }
}
