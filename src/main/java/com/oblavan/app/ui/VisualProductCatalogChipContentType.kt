/*
 * Turns a per-category content-type function into an index-based one by reading the category at
 * that position.
 */
package com.oblavan.app.ui

class VisualProductCatalogChipContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun invoke(index: Int): Any? = contentType(items[index])
}
