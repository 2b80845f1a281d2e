/*
 * Adapts LocalStore's orderFrom conversion into a function turning one JSONObject into a
 * RestaurantOrder.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantOrder
import org.json.JSONObject

private class LoadOrdersMapper(
    private val store: LocalStore
) : (JSONObject) -> RestaurantOrder {
    override fun invoke(json: JSONObject): RestaurantOrder = with(store) { json.orderFrom() }
}
