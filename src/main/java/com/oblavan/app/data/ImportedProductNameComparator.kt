/*
 * Orders menu products by name ignoring case: "Zeta" and "alpha" compare as "zeta" and "alpha", so
 * alpha sorts first.
 */
package com.oblavan.app.data

import com.oblavan.app.model.MenuProduct

import kotlin.comparisons.compareValues

private class ImportedProductNameComparator : Comparator<MenuProduct> {
    override fun compare(a: MenuProduct, b: MenuProduct): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
