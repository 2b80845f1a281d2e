/*
 * A no-argument action that, each time it runs, calls its navigation function with 1.
 */
package com.oblavan.app.ui

private class StaffHomeNavigateAction(private val go: (Int) -> Unit) : Function0<Unit> {
    override fun invoke(): Unit {
        go(1)
        return Unit
    }
}
