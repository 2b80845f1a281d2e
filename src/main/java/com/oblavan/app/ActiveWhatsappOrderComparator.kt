/*
 * Sorts WhatsApp orders oldest first by createdAt; equal times compare as zero.
 */
package com.oblavan.app

import com.oblavan.app.model.RestaurantOrder

class ActiveWhatsappOrderComparator : Comparator<RestaurantOrder> {
    override fun compare(left: RestaurantOrder, right: RestaurantOrder): Int =
        compareValues(left.createdAt, right.createdAt)
}
