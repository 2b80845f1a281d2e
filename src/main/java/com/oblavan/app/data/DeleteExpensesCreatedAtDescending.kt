/*
 * Orders business expenses by createdAt descending, swapping the arguments so the latest comes
 * first.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import kotlin.comparisons.compareValues

class DeleteExpensesCreatedAtDescending<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as BusinessExpense).createdAt, (p0 as BusinessExpense).createdAt)
    }
}
