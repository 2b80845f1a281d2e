/*
 * Adapts LocalStore's userFrom conversion into a function turning one JSONObject into a
 * UserProfile.
 */
package com.oblavan.app.data

import com.oblavan.app.model.UserProfile
import org.json.JSONObject

private class LoadUsersMapper(
    private val store: LocalStore
) : (JSONObject) -> UserProfile {
    override fun invoke(json: JSONObject): UserProfile = with(store) { json.userFrom() }
}
