/*
 * An action that calls the given function with the fixed argument 1.
 */
package com.oblavan.app.ui

private class DeliveryHomeGoAction(
    private val go: (Int) -> Unit,
) : () -> Unit {

    override fun invoke() {
        go(1)
    }
}
