package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblavan.app.model.DeliveryAssignment

private class DeliveryHistoryItem(
    private val items: List<DeliveryAssignment>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val assignment = items[index]
        // History rows cannot be opened: every row passes the same no-op object as its callback.
        val noOp = remember { DeliveryHistoryNoOpAction }
        DeliveryCard(assignment = assignment, onOpen = noOp)
    }
}
