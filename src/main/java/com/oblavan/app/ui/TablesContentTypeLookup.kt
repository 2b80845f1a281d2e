/*
 * Maps a row index to the content type computed for that whole row of tables.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantTable

internal class TablesContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<List<RestaurantTable>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
