/*
 * Keeps a fixed, ordered list of plan definitions and looks one up by plan.
 */
package com.oblavan.app.model

object SubscriptionCatalog {
    /**
     * The second entry takes every value from PlanDefinition's own defaults.
     */
    val defaults: List<PlanDefinition> = listOf(
        PlanDefinition(SubscriptionPlan.FREE, "Free", 0.0, 1, 1, userManagementEnabled = false, customerManagementEnabled = false, printingEnabled = false, extendedReportsEnabled = false),
        PlanDefinition(),
        PlanDefinition(SubscriptionPlan.INTERMEDIATE, "Medio", 19.99, 10, 30, true, true, true, sriInvoicingEnabled = true, payPhoneTapEnabled = true),
        PlanDefinition(SubscriptionPlan.PREMIUM, "Premium", 29.99, 30, 100, true, true, true, true, true, true, true, internalChatEnabled = true)
    )

    /**
     * Throws NoSuchElementException when no entry has this id, and the earliest entry wins for
     * duplicate ids.
     */
    fun definition(plan: SubscriptionPlan): PlanDefinition = defaults.first { it.id == plan }
}
