/*
 * Adapts LocalStore's tableFrom conversion into a function turning one JSONObject into a
 * RestaurantTable.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantTable
import org.json.JSONObject

private class LoadTablesMapper(
    private val store: LocalStore
) : (JSONObject) -> RestaurantTable {
    override fun invoke(json: JSONObject): RestaurantTable = with(store) { json.tableFrom() }
}
