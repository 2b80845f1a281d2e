/*
 * An action that does nothing when invoked and returns Unit.
 */
package com.oblavan.app.ui

internal object DeliveryHistoryNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
