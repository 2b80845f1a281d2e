/*
 * Orders restaurant orders oldest first by comparing createdAt in its natural ascending order.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantOrder
import kotlin.comparisons.compareValues

class CloseCashCreatedAtAscending1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as RestaurantOrder).createdAt, (p1 as RestaurantOrder).createdAt)
    }
}
