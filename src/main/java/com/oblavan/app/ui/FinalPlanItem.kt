package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.SubscriptionPlan

/**
 * Cards here are never marked selected; tapping a paid plan hands it to onPlan.
 */
private class FinalPlanItem(private val items: List<PlanDefinition>, private val playPrices: Map<SubscriptionPlan, String>, private val onPlan: (PlanDefinition) -> Unit) {
	@Composable
	fun Item(scope: LazyItemScope, index: Int) {
		val plan: PlanDefinition = this.items[index]
		// Null when no price is known for this plan.
		val price: String? = this.playPrices[plan.id]
		val popular = plan.id == SubscriptionPlan.PREMIUM
		// The free plan has no purchase action
		val onSelect: (() -> Unit)? = if (plan.id == SubscriptionPlan.FREE) {
			null
		} else {
			// Reused until onPlan or the plan changes.
			remember(this.onPlan, plan) { FinalPlanOfferAction(onPlan = this.onPlan, plan = plan) }
		}
		PlanOfferCard(plan = plan, price = price, popular = popular, selected = false, onSelect = onSelect)
	}
}

/**
 * Hands the captured plan to onPlan on every call.
 */
private class FinalPlanOfferAction(private val onPlan: (PlanDefinition) -> Unit, private val plan: PlanDefinition) : () -> Unit {
	override fun invoke() = onPlan(this.plan)
}
