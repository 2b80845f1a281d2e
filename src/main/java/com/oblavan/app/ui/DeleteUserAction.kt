/*
 * Callback that puts its user into the shared deleting state when invoked; the call itself removes
 * nothing.
 */
package com.oblavan.app.ui

import androidx.compose.runtime.MutableState
import com.oblavan.app.model.UserProfile

internal class DeleteUserAction(
    private val u: UserProfile,
    private val deleting: MutableState<UserProfile?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = u
    }
}
