/*
 * Orders RestaurantTable values by table number ascending, so the lowest number comes first.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantTable

private class LoadTablesComparator : Comparator<RestaurantTable> {
    override fun compare(left: RestaurantTable, right: RestaurantTable): Int =
        compareValues(left.number, right.number)
}
