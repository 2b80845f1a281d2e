/*
 * Maps an index to its list item's content type; an out-of-range index throws from the list
 * lookup.
 */
package com.oblavan.app.ui

private class DeliveryHistoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
