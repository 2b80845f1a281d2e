/*
 * Orders restaurant orders by createdAt in ascending order, so the oldest order sorts first, using
 * compareValues.
 */
package com.oblavan.app.util

import com.oblavan.app.model.RestaurantOrder

import kotlin.comparisons.compareValues

private class ClosureExcelRestaurantOrderComparator : java.util.Comparator<RestaurantOrder> {
    override fun compare(o1: RestaurantOrder, o2: RestaurantOrder): Int = compareValues(o1.createdAt, o2.createdAt)
}
