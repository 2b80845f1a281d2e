/*
 * A no-argument action that, when run, asks the view model to cancel the reservation for the order
 * it was built with.
 */
package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import com.oblavan.app.model.RestaurantOrder

internal class ReservationCancelAction(
    private val vm: MainViewModel,
    private val order: RestaurantOrder,
) : Function0<Unit> {
    override fun invoke(): Unit {
        vm.cancelReservation(order)
        return Unit
    }
}
