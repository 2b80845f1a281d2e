package com.oblavan.app.ui

import androidx.compose.runtime.MutableState
import com.oblavan.app.model.PlanDefinition

/**
 * Writes the plan into shared state, so readers recompose with it chosen.
 */
private class ChoosePlanAction(private val plan: PlanDefinition, private val chosen: MutableState<PlanDefinition?>) : () -> Unit {
	override fun invoke() {
		chosen.value = plan
	}
}
