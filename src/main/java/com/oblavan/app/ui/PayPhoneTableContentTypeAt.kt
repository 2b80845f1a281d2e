/*
 * Maps a list position to the content type that the supplied function computes for the table
 * there; an out-of-range index throws.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantTable

private class PayPhoneTableContentTypeAt(
    private val contentType: (RestaurantTable) -> Any?,
    private val items: List<RestaurantTable>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
