/*
 * When run, stores its order in the shared editing state, and Compose readers of that state then
 * see this order as the one being edited.
 */
package com.oblavan.app.ui

import androidx.compose.runtime.MutableState
import com.oblavan.app.model.RestaurantOrder

internal class ReservationEditAction(
    private val order: RestaurantOrder,
    private val editing: MutableState<RestaurantOrder?>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        editing.value = order
        return Unit
    }
}
