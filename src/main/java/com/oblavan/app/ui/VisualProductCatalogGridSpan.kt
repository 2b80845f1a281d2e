/*
 * Adapts a per-product span function into the index-based span callback of a lazy grid. It passes
 * the span scope through unchanged and reads the product at that index.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.oblavan.app.model.MenuProduct

class VisualProductCatalogGridSpan(
    private val span: (LazyGridItemSpanScope, MenuProduct) -> GridItemSpan,
    private val items: List<MenuProduct>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
