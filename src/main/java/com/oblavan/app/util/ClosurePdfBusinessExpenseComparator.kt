/*
 * Orders business expenses by createdAt in ascending order, so the earliest expense sorts first,
 * using compareValues.
 */
package com.oblavan.app.util

import com.oblavan.app.model.BusinessExpense

import kotlin.comparisons.compareValues

private class ClosurePdfBusinessExpenseComparator : java.util.Comparator<BusinessExpense> {
    override fun compare(o1: BusinessExpense, o2: BusinessExpense): Int = compareValues(o1.createdAt, o2.createdAt)
}
