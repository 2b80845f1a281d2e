/*
 * Turns an index into its item's content type; out-of-range indexes throw.
 */
package com.oblavan.app.ui

private class ItemContentTypeAt(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
