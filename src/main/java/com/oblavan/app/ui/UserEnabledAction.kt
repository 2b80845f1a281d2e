/*
 * Binds one user so that each Boolean passed in goes to setUserEnabled for that user.
 */
package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import com.oblavan.app.model.UserProfile

internal class UserEnabledAction(
    private val vm: MainViewModel,
    private val u: UserProfile,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = vm.setUserEnabled(u, enabled)
}
