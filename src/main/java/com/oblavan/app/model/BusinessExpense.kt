package com.oblavan.app.model

/** Gasto interno del negocio. */
data class BusinessExpense(
    val id: String = "",
    val expenseType: String = "",
    val quantity: Int = 1,
    val unitValue: Double = 0.0,
    val observation: String = "",
    val createdAt: Long = 0L,
    val createdByUid: String = "",
    val createdByName: String = "",
    // Id del cierre de caja al que pertenece este gasto.
    val cashClosureId: String = "",
    val accountedAt: Long = 0L
) {
    /**
     * Computed on every read and never stored; quantity 3 at unitValue 2.5 gives 7.5.
     */
    val total: Double get() = quantity * unitValue
}
