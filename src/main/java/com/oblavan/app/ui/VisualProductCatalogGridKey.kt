/*
 * Maps a grid index to the key that the given function produces for the product at that position.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.MenuProduct

class VisualProductCatalogGridKey(
    private val key: (MenuProduct) -> Any,
    private val items: List<MenuProduct>,
) : (Int) -> Any {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun invoke(index: Int): Any = key(items[index])
}
