/*
 * Sorts customers by names ascending, ignoring case; for example "bruno" and "Ana" come out as
 * Ana, then bruno.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantCustomer
import kotlin.comparisons.compareValues

class AttachFirebaseCustomersSortedBy2<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as RestaurantCustomer).names.lowercase(), (p1 as RestaurantCustomer).names.lowercase())
    }
}
