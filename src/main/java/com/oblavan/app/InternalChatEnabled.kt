package com.oblavan.app

import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.SubscriptionPlan

/** Indica si la licencia Premium y la definición del plan permiten usar el chat interno. */
internal suspend fun internalChatEnabled(
    license: RestaurantLicense?,
    planDefinitions: List<PlanDefinition>,
    nowMillis: Long
): Boolean {
    // A null license, or any plan other than PREMIUM at nowMillis, disables chat.
    if (license?.effectivePlan(nowMillis) != SubscriptionPlan.PREMIUM) return false
    // A missing PREMIUM definition, or a null flag, leaves chat enabled.
    return planDefinitions.firstOrNull { it.id == SubscriptionPlan.PREMIUM }?.internalChatEnabled ?: true
}
