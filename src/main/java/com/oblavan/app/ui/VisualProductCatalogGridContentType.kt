/*
 * Turns a per-product content-type function into the index-based form a lazy grid takes, by
 * reading the product at that index.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.MenuProduct

class VisualProductCatalogGridContentType(
    private val contentType: (MenuProduct) -> Any?,
    private val items: List<MenuProduct>,
) : (Int) -> Any? {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun invoke(index: Int): Any? = contentType(items[index])
}
