/*
 * Orders team chat messages ascending by createdAt; equal values return 0, leaving their order to
 * the sort.
 */
package com.oblavan.app.data

import com.oblavan.app.model.TeamChatMessage

import kotlin.comparisons.compareValues

private class TeamChatMessageComparator : Comparator<TeamChatMessage> {
    override fun compare(a: TeamChatMessage, b: TeamChatMessage): Int = compareValues(a.createdAt, b.createdAt)
}
