/*
 * Content-type function that returns null for any item it receives.
 */
package com.oblavan.app.ui

internal object TablesNoKeyLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
