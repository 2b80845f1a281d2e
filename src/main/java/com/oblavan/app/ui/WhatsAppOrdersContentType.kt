/*
 * Turns a per-order content-type function into an index-based one by reading the order at that
 * list position.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantOrder

class WhatsAppOrdersContentType(
    private val contentType: (RestaurantOrder) -> Any?,
    private val items: List<RestaurantOrder>,
) : (Int) -> Any? {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun invoke(index: Int): Any? = contentType(items[index])
}
