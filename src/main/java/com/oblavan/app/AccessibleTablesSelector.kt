/*
 * Limits a FREE effective plan to table number 1; any other plan, or a null license, gets every
 * table sorted by number.
 */
package com.oblavan.app

import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SubscriptionPlan

internal object AccessibleTablesSelector {
    suspend fun select(
        tables: List<RestaurantTable>,
        license: RestaurantLicense?,
        now: Long
    ): List<RestaurantTable> = if (license?.effectivePlan(now) == SubscriptionPlan.FREE) {
        // If no table is numbered 1, the result is an empty list.
        tables.firstOrNull { table ->
            table.number == 1
        }?.let { listOf(it) }.orEmpty()
    } else tables.sortedBy { it.number }
}
