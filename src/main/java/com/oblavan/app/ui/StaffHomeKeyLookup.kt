/*
 * Maps a lazy-list index to the key derived from the matching table.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantTable

internal class StaffHomeKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<RestaurantTable>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
