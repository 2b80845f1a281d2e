/*
 * Holds a snapshot of one register session's sales, orders, delivery records and expenses, and
 * derives totals, net result and expected cash from the stored amounts.
 */
package com.oblavan.app.model

data class DailyClosure(
    val id: String = "",
    val openedAt: Long = 0L,
    val closedAt: Long = 0L,
    val openingAmount: Double = 0.0,
    val cashSales: Double = 0.0,
    val transferSales: Double = 0.0,
    val cardSales: Double = 0.0,
    val pendingAtClose: Double = 0.0,
    val paidOrders: Int = 0,
    val closedByUid: String = "",
    val closedByName: String = "",
    val orders: List<RestaurantOrder> = emptyList(),
    val deliverySales: Double = 0.0,
    val deliveryOrders: Int = 0,
    val deliveryRecords: List<DeliverySaleRecord> = emptyList(),
    val pedidosYaSales: Double = 0.0,
    val pedidosYaOrders: Int = 0,
    val expenses: List<BusinessExpense> = emptyList()
) {
    /**
     * Delivery sales are not added here, so they count only as far as they appear within the
     * payment-method amounts.
     */
    val totalSales: Double get() = cashSales + transferSales + cardSales + pedidosYaSales
    /**
     * For example, 100 cash, 50 transfer and 30 from the other channel with 40 delivery gives 180
     * total and 90 table sales; a negative result is clamped to zero.
     */
    val tableSales: Double get() = (totalSales - deliverySales - pedidosYaSales).coerceAtLeast(0.0)
    val expenseTotal: Double get() = expenses.sumOf { it.total }
    val netResult: Double get() = totalSales - expenseTotal
    /**
     * Every expense is subtracted from cash, whatever its payment method.
     */
    val expectedCash: Double get() = openingAmount + cashSales - expenseTotal
}
