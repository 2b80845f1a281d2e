/*
 * Maps a list index to the key that the given function computes for the order at that position.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantOrder

class WhatsAppOrdersKey(
    private val key: (RestaurantOrder) -> Any,
    private val items: List<RestaurantOrder>,
) : (Int) -> Any {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun invoke(index: Int): Any = key(items[index])
}
