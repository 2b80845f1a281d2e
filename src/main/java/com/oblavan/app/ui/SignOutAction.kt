package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Each invocation calls vm.signOut directly, with no confirmation step.
 */
private class SignOutAction(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() = vm.signOut()
}
