/*
 * Order-to-key function that returns null for every order.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantOrder

object WhatsAppOrdersNoKey : (RestaurantOrder) -> Any? {
    override operator fun invoke(order: RestaurantOrder): Any? = null
}
