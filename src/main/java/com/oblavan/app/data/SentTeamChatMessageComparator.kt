/*
 * Orders team chat messages ascending by createdAt, so a sorted list starts at the smallest value.
 */
package com.oblavan.app.data

import com.oblavan.app.model.TeamChatMessage

import kotlin.comparisons.compareValues

private class SentTeamChatMessageComparator : Comparator<TeamChatMessage> {
    override fun compare(a: TeamChatMessage, b: TeamChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
