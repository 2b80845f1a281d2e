package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.SubscriptionPlan

private class DailyPlanItem(private val items: List<PlanDefinition>, private val chosen: MutableState<PlanDefinition?>, private val playPrices: State<Map<SubscriptionPlan, String>>) {
	@Composable
	fun Item(scope: LazyItemScope, index: Int) {
		val plan: PlanDefinition = this.items[index]
		// Null when the price map has no entry for this plan.
		val price: String? = this.playPrices.value[plan.id]
		val popular = plan.id == SubscriptionPlan.PREMIUM
		val chosenPlan: PlanDefinition? = this.chosen.value
		// Plans match by id, so another instance with the same id still counts as selected.
		val selected: Boolean = (chosenPlan?.id == plan.id)
		val currentChosen: MutableState<PlanDefinition?> = this.chosen
		// Kept across recompositions until the state or plan changes.
		val onSelect: () -> Unit = remember(currentChosen, plan) { ChoosePlanAction(plan = plan, chosen = currentChosen) }
		PlanOfferCard(plan = plan, price = price, popular = popular, selected = selected, onSelect = onSelect)
	}
}

/**
 * Writes the plan into shared state, so readers recompose with it chosen.
 */
private class ChoosePlanAction(private val plan: PlanDefinition, private val chosen: MutableState<PlanDefinition?>) : () -> Unit {
	override fun invoke() {
		chosen.value = plan
	}
}
