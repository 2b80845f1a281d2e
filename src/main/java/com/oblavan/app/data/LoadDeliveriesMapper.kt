/*
 * Adapts LocalStore's deliveryFrom conversion into a function turning one JSONObject into a
 * DeliveryAssignment.
 */
package com.oblavan.app.data

import com.oblavan.app.model.DeliveryAssignment
import org.json.JSONObject

private class LoadDeliveriesMapper(
    private val store: LocalStore
) : (JSONObject) -> DeliveryAssignment {
    override fun invoke(json: JSONObject): DeliveryAssignment = with(store) { json.deliveryFrom() }
}
