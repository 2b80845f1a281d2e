/*
 * Sorts business expenses by createdAt descending; swapping the arguments to compareValues
 * reverses the natural order.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import kotlin.comparisons.compareValues

class AddExpenseSortedByDescending2<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as BusinessExpense).createdAt, (p0 as BusinessExpense).createdAt)
    }
}
