/*
 * Adapts LocalStore's chatMessageFrom conversion into a function turning one JSONObject into a
 * TeamChatMessage.
 */
package com.oblavan.app.data

import com.oblavan.app.model.TeamChatMessage
import org.json.JSONObject

private class LoadChatMessagesMapper(
    private val store: LocalStore
) : (JSONObject) -> TeamChatMessage {
    override fun invoke(json: JSONObject): TeamChatMessage = with(store) { json.chatMessageFrom() }
}
