package com.oblavan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.oblavan.app.model.RestaurantTable

/**
 * Draws the table at a given position as a full-width button that reports the chosen table.
 */
private class PayPhoneTableItem(
    private val items: List<RestaurantTable>,
    private val onSelect: (RestaurantTable) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): kotlin.Unit {
        // Index must be within items, or this throws.
        val table = items[index]
        CeviOutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onSelect, table) { { onSelect(table) } },
        ) {
            // Passes the button's row scope on to the label.
            PayPhoneTableLabel(table = table)(this)
        }
        return Unit
    }
}
