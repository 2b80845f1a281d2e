/*
 * Orders customers ascending by names; equal names return 0, so a stable sort keeps their input
 * order.
 */
package com.oblavan.app.data

import com.oblavan.app.model.RestaurantCustomer

import kotlin.comparisons.compareValues

private class CustomerNameComparator : Comparator<RestaurantCustomer> {
    override fun compare(a: RestaurantCustomer, b: RestaurantCustomer): Int = compareValues(a.names, b.names)
}
