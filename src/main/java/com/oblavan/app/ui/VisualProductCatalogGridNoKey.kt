/*
 * Product-to-key function that returns null for every product.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.MenuProduct

object VisualProductCatalogGridNoKey : (MenuProduct) -> Any? {
    override operator fun invoke(product: MenuProduct): Any? = null
}
