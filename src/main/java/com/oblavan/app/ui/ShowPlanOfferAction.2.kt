package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Each invocation asks the view model to show the plan offer.
 */
private class ShowPlanOfferAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke(): Unit {
        viewModel.showPlanOffer()
        return Unit
    }
}
