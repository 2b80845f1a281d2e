/*
 * Holds sales, order counts and expenses for the window from to to, and derives totals on each
 * read, so changing any field through copy always changes the totals too.
 */
package com.oblavan.app.model

data class SalesSummary(
    val from: Long = 0L,
    val to: Long = 0L,
    val cash: Double = 0.0,
    val transfer: Double = 0.0,
    val card: Double = 0.0,
    val paidTables: Double = 0.0,
    val deliverySales: Double = 0.0,
    val pendingTables: Double = 0.0,
    val paidOrders: Int = 0,
    val deliveryOrders: Int = 0,
    val pedidosYaSales: Double = 0.0,
    val pedidosYaOrders: Int = 0,
    val whatsappAiSales: Double = 0.0,
    val whatsappAiOrders: Int = 0,
    val whatsappAiDeliverySales: Double = 0.0,
    val reservationSales: Double = 0.0,
    val reservationOrders: Int = 0,
    val expenses: Double = 0.0,
    val expenseCount: Int = 0,
    val expenseRecords: List<BusinessExpense> = emptyList()
) {
    /**
     * Counts only cash, transfer, card and PedidosYa sales; for example 100 + 50 + 0 + 20 gives
     * 170.
     */
    val collected: Double
        get() = cash + transfer + card + pedidosYaSales

    /**
     * With pendingTables 30 this gives 170 + 30 = 200; expenses 40 then makes netGrandTotal 160.
     */
    val grandTotal: Double
        get() = collected + pendingTables

    val netCollected: Double
        get() = collected - expenses

    val netGrandTotal: Double
        get() = grandTotal - expenses
}
