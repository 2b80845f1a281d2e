package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Each invocation asks the view model to deactivate SRI production.
 */
private class DeactivateSriProductionAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke(): Unit {
        viewModel.deactivateSriProduction()
        return Unit
    }
}
