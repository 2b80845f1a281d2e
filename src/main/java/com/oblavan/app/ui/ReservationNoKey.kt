/*
 * Gives a null key for every order, so no reservation receives its own key.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantOrder

private object ReservationNoKey : Function1<RestaurantOrder, Any?> {
    override fun invoke(order: RestaurantOrder): Any? = null
}
