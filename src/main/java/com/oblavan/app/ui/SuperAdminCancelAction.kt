/*
 * Callable wrapper that cancels the super-admin biometric flow on the view model.
 */
package com.oblavan.app.ui

import com.oblavan.app.MainViewModel

internal class SuperAdminCancelAction(
    private val vm: MainViewModel
) : () -> Unit {
    override fun invoke() {
        vm.cancelSuperAdminBiometric()
    }
}
