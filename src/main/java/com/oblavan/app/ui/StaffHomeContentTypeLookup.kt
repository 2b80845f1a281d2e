/*
 * Maps a lazy-list index to the content type computed for the matching table.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantTable

internal class StaffHomeContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<RestaurantTable>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
