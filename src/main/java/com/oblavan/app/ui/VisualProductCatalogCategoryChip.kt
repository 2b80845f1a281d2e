/*
 * Renders the category at a list index as a filter chip. The chip shows as selected when the
 * shared state holds that category, and a click writes the category into that state.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class VisualProductCatalogCategoryChip(
    private val items: List<String>,
    private val categoryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val category = items[index]
            val selected = categoryState.value == category
            // The click lambda is remembered per state object and category, so recomposition
            // reuses it unless either of them changes.
            val onClick = remember(categoryState, category) {
                val selectCategory: () -> Unit = {
                    categoryState.value = category
                }
                selectCategory
            }
            val label: @Composable () -> Unit = {
                Text(category)
            }
            FilterChip(
                selected,
                onClick,
                label,
            )
    }
}
