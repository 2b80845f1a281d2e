/*
 * Adapts LocalStore's menuFrom conversion into a function turning one JSONObject into a
 * MenuProduct.
 */
package com.oblavan.app.data

import com.oblavan.app.model.MenuProduct
import org.json.JSONObject

private class LoadMenuMapper(
    private val store: LocalStore
) : (JSONObject) -> MenuProduct {
    override fun invoke(json: JSONObject): MenuProduct = with(store) { json.menuFrom() }
}
