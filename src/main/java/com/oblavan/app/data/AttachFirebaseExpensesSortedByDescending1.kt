/*
 * Orders business expenses by createdAt descending by comparing the second argument against the
 * first.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import kotlin.comparisons.compareValues

class AttachFirebaseExpensesSortedByDescending1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as BusinessExpense).createdAt, (p0 as BusinessExpense).createdAt)
    }
}
