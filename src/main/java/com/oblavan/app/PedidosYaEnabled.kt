/*
 * Allows PedidosYa only for licenses whose plan at nowMs is INTERMEDIATE or PREMIUM; that plan's
 * catalog flag decides, and an absent entry counts as enabled.
 */
package com.oblavan.app

import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.SubscriptionPlan

suspend fun MainViewModel.pedidosYaEnabled(license: RestaurantLicense?, catalog: List<PlanDefinition>, nowMs: Long): Boolean {
    val plan = license?.effectivePlan(nowMs)
    if (plan != SubscriptionPlan.INTERMEDIATE && plan != SubscriptionPlan.PREMIUM) return false
    return catalog.firstOrNull { it.id == plan }?.pedidosYaEnabled ?: true
}
