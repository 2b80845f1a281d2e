/*
 * Allows PayPhone tap only when the feature flag is on and the license's plan at nowMs is
 * INTERMEDIATE or PREMIUM; that plan's catalog entry then decides.
 */
package com.oblavan.app

import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.SubscriptionPlan

// A plan missing from the catalog counts as enabled.
suspend fun MainViewModel.payPhoneTapEnabled(license: RestaurantLicense?, catalog: List<PlanDefinition>, nowMs: Long, featureEnabled: Boolean): Boolean {
    val plan = license?.effectivePlan(nowMs)
    if (!featureEnabled) return false
    // A null license gives a null plan, which is rejected here.
    if (plan != SubscriptionPlan.INTERMEDIATE && plan != SubscriptionPlan.PREMIUM) return false
    return catalog.firstOrNull { it.id == plan }?.payPhoneTapEnabled ?: true
}
