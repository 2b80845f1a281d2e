/*
 * Adapts LocalStore's expenseFrom conversion into a function turning one JSONObject into a
 * BusinessExpense.
 */
package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import org.json.JSONObject

private class LoadExpensesMapper(
    private val store: LocalStore
) : (JSONObject) -> BusinessExpense {
    override fun invoke(json: JSONObject): BusinessExpense = with(store) { json.expenseFrom() }
}
