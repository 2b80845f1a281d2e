/*
 * Adapts LocalStore's requestFrom conversion into a function turning one JSONObject into an
 * AccountRequest.
 */
package com.oblavan.app.data

import com.oblavan.app.model.AccountRequest
import org.json.JSONObject

private class LoadRequestsMapper(
    private val store: LocalStore
) : (JSONObject) -> AccountRequest {
    override fun invoke(json: JSONObject): AccountRequest = with(store) { json.requestFrom() }
}
