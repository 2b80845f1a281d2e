package com.oblavan.app.ui

import androidx.compose.runtime.MutableState
import com.oblavan.app.model.RestaurantAccount

/**
 * Replaces any earlier selection; writing the state recomposes its readers.
 */
private class SelectRestaurantAction(private val selected: MutableState<RestaurantAccount?>, private val account: RestaurantAccount) : () -> Unit {
    override fun invoke() {
        selected.value = account
    }
}
