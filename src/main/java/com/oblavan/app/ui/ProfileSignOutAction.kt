package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

/**
 * Each invocation calls signOut on the view model once.
 */
private class ProfileSignOutAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke(): Unit {
        viewModel.signOut()
        return Unit
    }
}
