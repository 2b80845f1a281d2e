/*
 * Per-product sales summary row; every field defaults, so it builds without arguments.
 */
package com.oblavan.app.model

data class ProductSalesRow(val productId: String = "", val productName: String = "", val quantity: Int = 0, val orderCount: Int = 0, val salesTotal: Double = 0.0, val orderedBy: List<String> = emptyList())
