/*
 * Orders admin notes newest first, since compareValues receives the second note's createdAt before
 * the first's.
 */
package com.oblavan.app.data

import com.oblavan.app.model.AdminNote
import kotlin.comparisons.compareValues

class AddNoteSortedByDescending1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as AdminNote).createdAt, (p0 as AdminNote).createdAt)
    }
}
