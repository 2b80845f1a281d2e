/*
 * Orders business expenses newest first by passing the second expense's createdAt to compareValues
 * before the first's.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import kotlin.comparisons.compareValues

class AddExpenseSortedByDescending1<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as BusinessExpense).createdAt, (p0 as BusinessExpense).createdAt)
    }
}
