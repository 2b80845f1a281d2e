/*
 * Adapts LocalStore's customerFrom conversion into a function turning one JSONObject into a
 * RestaurantCustomer.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantCustomer
import org.json.JSONObject

private class LoadCustomersMapper(
    private val store: LocalStore
) : (JSONObject) -> RestaurantCustomer {
    override fun invoke(json: JSONObject): RestaurantCustomer = with(store) { json.customerFrom() }
}
