/*
 * A key function that returns null for every item it is given.
 */
package com.oblavan.app.ui

private object DeliveryAssignmentNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
