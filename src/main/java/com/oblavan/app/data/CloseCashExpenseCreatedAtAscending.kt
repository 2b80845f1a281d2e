/*
 * Sorts business expenses oldest first by comparing createdAt of the first argument against the
 * second.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import kotlin.comparisons.compareValues

class CloseCashExpenseCreatedAtAscending<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p0 as BusinessExpense).createdAt, (p1 as BusinessExpense).createdAt)
    }
}
