package com.oblavan.app.data

import com.oblavan.app.model.OrderLine

/**
 * Holds an identified group of order lines with its creator and a total amount.
 */
data class PaidSlice(
    val id: String,
    val creator: String,
    val items: List<OrderLine>,
    val total: Double
)
