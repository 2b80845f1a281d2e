/*
 * Orders business expenses by createdAt descending, because the arguments are swapped so larger
 * values come first.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense

import kotlin.comparisons.compareValues

private class BusinessExpenseDescendingComparator : Comparator<BusinessExpense> {
    override fun compare(a: BusinessExpense, b: BusinessExpense): Int = compareValues(b.createdAt, a.createdAt)
}
