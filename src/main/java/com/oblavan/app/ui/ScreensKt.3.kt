package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Dialog for clearing the expense control
internal val clearExpensesCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

/**
 * A plain () -> Unit fits an AlertDialog's title and text slots. The RowScope lambdas fit button
 * content.
 */
internal val clearExpensesTitle: @Composable () -> Unit = {
    Text("Vaciar Control de Gastos")
}

internal val clearExpensesMessage: @Composable () -> Unit = {
    Text("Se eliminar\u00e1n manualmente todos los gastos visibles. Los cierres guardados conservar\u00e1n su historial.")
}

// Cash register report window
internal val closeWindowLabel: @Composable RowScope.() -> Unit = {
    Text("Cerrar ventana")
}

// Opening the cash register
internal val initialCashLabel: @Composable () -> Unit = {
    Text("Valor inicial en efectivo")
}

/**
 * Has no RowScope receiver, so it fits a text field's prefix slot rather than button content. It
 * shows the dollar sign before the amount.
 */
internal val currencyPrefix: @Composable () -> Unit = {
    Text("$")
}

internal val openCashRegisterLabel: @Composable RowScope.() -> Unit = {
    Text("Abrir Caja", fontWeight = FontWeight.Bold)
}

/**
 * Bold, unlike confirmCloseCashRegisterLabel, which shows the same text in plain weight.
 */
internal val closeCashRegisterBoldLabel: @Composable RowScope.() -> Unit = {
    Text("Cerrar Caja", fontWeight = FontWeight.Bold)
}

// Export options of the cash register report
internal val printLabel: @Composable RowScope.() -> Unit = {
    Text("Imprimir")
}

internal val pdfLabel: @Composable RowScope.() -> Unit = {
    Text("PDF")
}

internal val excelLabel: @Composable RowScope.() -> Unit = {
    Text("Excel")
}

// Confirmation dialog for closing the cash register
internal val confirmCloseCashRegisterLabel: @Composable RowScope.() -> Unit = {
    Text("Cerrar Caja")
}

internal val cancelCloseCashRegisterLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

internal val closeCashRegisterTitle: @Composable () -> Unit = {
    Text("Cerrar Caja")
}

// Tables
internal val addTableShortLabel: @Composable RowScope.() -> Unit = {
    Text("+ Mesa")
}

internal val reprintLabel: @Composable RowScope.() -> Unit = {
    Text("Reimprimir")
}

internal val addTableLabel: @Composable RowScope.() -> Unit = {
    Text("Agregar mesa")
}
