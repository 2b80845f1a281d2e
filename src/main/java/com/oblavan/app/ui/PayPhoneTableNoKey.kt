/*
 * Gives a null key for every table, so no table receives its own key.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantTable

private object PayPhoneTableNoKey : Function1<RestaurantTable, Any?> {
    override fun invoke(table: RestaurantTable): Any? = null
}
