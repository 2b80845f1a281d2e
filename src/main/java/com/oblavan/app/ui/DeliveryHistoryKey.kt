/*
 * Maps an index to the key of the list item at that position.
 */
package com.oblavan.app.ui

private class DeliveryHistoryKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        key(items[index])
}
