/*
 * Click action that flips a user's enabled state by passing the negation of the current active
 * flag.
 */
package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import com.oblavan.app.model.PlatformUserAccount

private class ToggleUserEnabled(private val vm: MainViewModel, private val user: PlatformUserAccount) : () -> Unit {
    override fun invoke() = vm.setPlatformUserEnabled(user, !user.active)
}
