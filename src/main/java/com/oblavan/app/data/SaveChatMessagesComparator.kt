package com.oblavan.app.data

import com.oblavan.app.model.TeamChatMessage

/**
 * Orders TeamChatMessage values by createdAt ascending, so the earliest message sorts first.
 */
private class SaveChatMessagesComparator : Comparator<TeamChatMessage> {
    override fun compare(left: TeamChatMessage, right: TeamChatMessage): Int =
        compareValues(left.createdAt, right.createdAt)
}
