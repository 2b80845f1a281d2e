/*
 * Returns null for any item, so no item receives its own key.
 */
package com.oblavan.app.ui

private object StaffHomeNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
