/*
 * Renders one staff-home list entry as a BlinkingAssignedCard for the table at the given index.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.oblavan.app.model.RestaurantTable

internal class StaffHomeItemContent(
    private val items: List<RestaurantTable>,
    private val go: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val table = items[index]
        // Remembered per go so the lambda stays the same across recompositions; every card passes
        // "tables" whatever its index.
        val onClick = remember(go) { { go("tables") } }
        BlinkingAssignedCard(table, onClick)
    }
}
