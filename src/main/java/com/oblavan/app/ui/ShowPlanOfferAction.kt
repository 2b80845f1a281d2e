/*
 * Wraps the view model's showPlanOffer as a no-argument callback.
 */
package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/** Opens the plan offer. */
internal class ShowPlanOfferAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.showPlanOffer()
}
