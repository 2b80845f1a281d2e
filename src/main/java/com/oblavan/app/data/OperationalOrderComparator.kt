/*
 * Orders restaurant orders ascending by createdAt, so the smallest createdAt comes first after
 * sorting.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantOrder

import kotlin.comparisons.compareValues

private class OperationalOrderComparator : Comparator<RestaurantOrder> {
    override fun compare(a: RestaurantOrder, b: RestaurantOrder): Int = compareValues(a.createdAt, b.createdAt)
}
