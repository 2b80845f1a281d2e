/*
 * Orders customers ascending by names; compareValues places a null names value before any non-null
 * one.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantCustomer

import kotlin.comparisons.compareValues

private class StartCustomerNameComparator : Comparator<RestaurantCustomer> {
    override fun compare(a: RestaurantCustomer, b: RestaurantCustomer): Int = compareValues(a.names, b.names)
}
