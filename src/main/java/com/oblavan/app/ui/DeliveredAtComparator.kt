package com.oblavan.app.ui

import com.oblavan.app.model.DeliverySaleRecord

/**
 * Oldest delivery first; if deliveredAt can be null, compareValues sorts nulls first.
 */
private class DeliveredAtComparator : Comparator<DeliverySaleRecord> {
    override fun compare(a: DeliverySaleRecord, b: DeliverySaleRecord): Int =
        compareValues(a.deliveredAt, b.deliveredAt)
}
