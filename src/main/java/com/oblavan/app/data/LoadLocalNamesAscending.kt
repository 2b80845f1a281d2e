/*
 * Sorts customers by names ascending with a case-sensitive comparison, unlike the lowercasing
 * customer comparators.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantCustomer
import kotlin.comparisons.compareValues

class LoadLocalNamesAscending<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as RestaurantCustomer).names, (p1 as RestaurantCustomer).names)
    }
}
