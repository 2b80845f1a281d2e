/*
 * Turns a per-table key function into a lookup by position, reading the table at that index first.
 */
package com.oblavan.app.ui

import com.oblavan.app.model.RestaurantTable

private class PayPhoneTableKeyAt(
    private val key: (RestaurantTable) -> Any?,
    private val items: List<RestaurantTable>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
