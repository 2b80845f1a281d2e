/*
 * Orders menu products by name ignoring case, lowercasing both names again on every comparison.
 */
package com.oblavan.app.data

import com.oblavan.app.model.MenuProduct

import kotlin.comparisons.compareValues

private class ProductNameComparator : Comparator<MenuProduct> {
    override fun compare(a: MenuProduct, b: MenuProduct): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
