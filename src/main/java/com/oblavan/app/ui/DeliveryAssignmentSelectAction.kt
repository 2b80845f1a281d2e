/*
 * Stores one fixed assignment as the current selection in shared Compose state.
 */
package com.oblavan.app.ui

import androidx.compose.runtime.MutableState
import com.oblavan.app.model.DeliveryAssignment

internal class DeliveryAssignmentSelectAction(
    private val assignment: DeliveryAssignment,
    private val selected: MutableState<DeliveryAssignment?>,
) : () -> Unit {

    override fun invoke() {
        // Compose readers of this state recompose after the write.
        selected.value = assignment
    }
}
