package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Each invocation starts the view model's SRI configuration test.
 */
private class RunSriConfigurationTestAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke(): Unit {
        viewModel.runSriConfigurationTest()
        return Unit
    }
}
