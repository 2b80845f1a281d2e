/*
 * When run, stores its order in the shared paying state, which Compose readers observe as the
 * order now being paid.
 */
package com.oblavan.app.ui

import androidx.compose.runtime.MutableState
import com.oblavan.app.model.RestaurantOrder

internal class ReservationPayAction(
    private val order: RestaurantOrder,
    private val paying: MutableState<RestaurantOrder?>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        paying.value = order
        return Unit
    }
}
