/*
 * Orders business expenses by createdAt descending; compare(x, y) equals the natural compare(y,
 * x).
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense

import kotlin.comparisons.compareValues

private class StartBusinessExpenseComparator : Comparator<BusinessExpense> {
    override fun compare(a: BusinessExpense, b: BusinessExpense): Int = compareValues(b.createdAt, a.createdAt)
}
