/*
 * Maps a list index to the key the supplied function gives for that plan.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.PlanDefinition

private class FinalPlanItemKey(private val key: (PlanDefinition) -> Any, private val items: List<PlanDefinition>) : (Int) -> Any {
	override fun invoke(index: Int): Any = this.key(this.items[index])
}
