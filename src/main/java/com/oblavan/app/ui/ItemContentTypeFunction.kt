package com.oblavan.app.ui

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Passes the item, not the index, to contentType; p1 must be in range.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
