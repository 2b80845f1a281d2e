/*
 * Maps a list position to the content type that the supplied function computes for the order
 * there; an out-of-range index throws.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantOrder

private class ReservationContentTypeAt(
    private val contentType: (RestaurantOrder) -> Any?,
    private val items: List<RestaurantOrder>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
