/*
 * Orders customers alphabetically by names, lowercasing both sides so that letter case does not
 * change the order.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantCustomer
import kotlin.comparisons.compareValues

class AttachFirebaseCustomersSortedBy1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as RestaurantCustomer).names.lowercase(), (p1 as RestaurantCustomer).names.lowercase())
    }
}
