/*
 * Renders the order at a list index as an admin order card, passing along the one view model held
 * by this instance.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.oblavan.app.MainViewModel
import com.oblavan.app.model.RestaurantOrder

class WhatsAppOrderItem(
    private val items: List<RestaurantOrder>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val order = items[index]
            WhatsAppAdminOrderCard(order, vm)
    }
}
