package com.oblavan.app.ui

import com.oblavan.app.model.PlanDefinition

/**
 * Hands the captured plan to onPlan on every call.
 */
private class FinalPlanOfferAction(private val onPlan: (PlanDefinition) -> Unit, private val plan: PlanDefinition) : () -> Unit {
	override fun invoke() = onPlan(this.plan)
}
