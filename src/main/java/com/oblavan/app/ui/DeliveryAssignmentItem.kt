package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.oblavan.app.model.DeliveryAssignment

private class DeliveryAssignmentItem(
    private val items: List<DeliveryAssignment>,
    private val selected: MutableState<DeliveryAssignment?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val assignment = items[index]
        // Keyed on the assignment, so the callback is rebuilt only when this row shows a different
        // assignment.
        val select = remember(assignment) {
            DeliveryAssignmentSelectAction(assignment, selected)
        }
        DeliveryCard(assignment = assignment, onOpen = select)
    }
}
