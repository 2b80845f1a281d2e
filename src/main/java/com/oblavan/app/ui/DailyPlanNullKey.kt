/*
 * Supplies a function that ignores its argument and always returns null.
 */
package com.oblavan.app.ui

private class DailyPlanNullKey : (Any?) -> Void? {
	override fun invoke(item: Any?): Void? = null
}
