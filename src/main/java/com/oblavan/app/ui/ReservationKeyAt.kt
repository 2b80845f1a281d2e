/*
 * Turns a per-order key function into a lookup by position, reading the order at that index first.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantOrder

private class ReservationKeyAt(
    private val key: (RestaurantOrder) -> Any?,
    private val items: List<RestaurantOrder>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
