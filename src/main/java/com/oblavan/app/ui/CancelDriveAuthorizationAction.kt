package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Callback object that forwards straight to the view model's Drive authorization cancel.
 */
private class CancelDriveAuthorizationAction(
    private val vm: MainViewModel,
) : () -> Unit {

    override fun invoke() {
        vm.cancelDriveAuthorization()
    }
}
