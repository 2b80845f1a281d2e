/*
 * Keeps only the chat messages active at time now, ordered oldest first by createdAt.
 */
package com.oblavan.app

import com.oblavan.app.model.TeamChatMessage

internal object ActiveChatMessageSelector {
    suspend fun select(
        messages: List<TeamChatMessage>,
        now: Long
    ): List<TeamChatMessage> = messages.filter { message ->
        message.isActive(now)
    }.sortedBy(TeamChatMessage::createdAt)
}
