/*
 * Maps a row index to the key derived from that whole row.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantTable

internal class TablesKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<List<RestaurantTable>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
