/*
 * Turns a per-plan content-type function into an index lookup over a given plan list.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.PlanDefinition

private class DailyPlanContentType(private val contentType: (PlanDefinition) -> Any?, private val items: List<PlanDefinition>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
