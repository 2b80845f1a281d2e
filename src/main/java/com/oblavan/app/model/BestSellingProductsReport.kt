/*
 * Pairs a from–to time span with product and order-creator sales rows.
 */
package com.oblavan.app.model

data class BestSellingProductsReport(
    val from: Long = 0,
    val to: Long = 0,
    val products: List<ProductSalesRow> = emptyList(),
    val orderCreators: List<OrderCreatorSalesRow> = emptyList()
)
