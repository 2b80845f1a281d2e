package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Wraps the view model call as a callback object that composables can take.
 */
private class ContinueRegistrationAction(
    private val vm: MainViewModel,
) : () -> Unit {

    override fun invoke() {
        vm.continueRegistrationFlow()
    }
}
