/*
 * Orders business expenses newest first by comparing p1's createdAt against p0's.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import kotlin.comparisons.compareValues

class LoadLocalExpensesCreatedAtDescending<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as BusinessExpense).createdAt, (p0 as BusinessExpense).createdAt)
    }
}
