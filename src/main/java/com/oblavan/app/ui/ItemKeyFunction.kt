package com.oblavan.app.ui

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Passes the item, not the index, to the key; p1 must be in range.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
