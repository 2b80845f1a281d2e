package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.RestaurantOrder

/**
 * Draws the pending reservation at a given position with edit, pay and cancel actions.
 */
private class ReservationItem(
    private val items: List<RestaurantOrder>,
    private val vm: MainViewModel,
    private val editing: MutableState<RestaurantOrder?>,
    private val paying: MutableState<RestaurantOrder?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): kotlin.Unit {
        // Index must be within items, or this throws.
        val order = items[index]
        // Each action is remembered per order and rebuilt when the order changes. Cancel is also
        // rebuilt when vm changes.
        ReservationPendingCard(
            order = order,
            onEdit = remember(order) { ReservationEditAction(order = order, editing = editing) },
            onPay = remember(order) { ReservationPayAction(order = order, paying = paying) },
            onCancel = remember(vm, order) { ReservationCancelAction(vm = vm, order = order) },
        )
        return Unit
    }
}
