/*
 * Adapts LocalStore's closureFrom conversion into a function turning one JSONObject into a
 * DailyClosure.
 */
package com.oblavan.app.data

import com.oblavan.app.model.DailyClosure
import org.json.JSONObject

private class LoadClosuresMapper(
    private val store: LocalStore
) : (JSONObject) -> DailyClosure {
    override fun invoke(json: JSONObject): DailyClosure = with(store) { json.closureFrom() }
}
