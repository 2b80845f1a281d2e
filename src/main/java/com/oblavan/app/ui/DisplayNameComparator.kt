package com.oblavan.app.ui

import com.oblavan.app.model.UserProfile

private class DisplayNameComparator(
    private val base: Comparator<UserProfile>,
) : Comparator<UserProfile> {

    /**
     * Display name decides the order only when the base comparator reports a tie.
     */
    override fun compare(a: UserProfile, b: UserProfile): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(a.displayName, b.displayName)
}
