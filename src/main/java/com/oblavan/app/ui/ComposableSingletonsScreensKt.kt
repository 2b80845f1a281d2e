package com.oblavan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Cached composable lambdas used as slot content for the section titles, cards, buttons and labels on the screens.
object ComposableSingletonsScreensKt {
    /**
     * Each val holds one lambda instance for the lifetime of the object, so callers always pass
     * the same reference.
     */
    val lambda_quickAccessTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Accesos rápidos") }
    val lambda_deliveryTodayTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Delivery del día") }
    val lambda_activeDeliveryTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Delivery activo en tiempo real") }
    val lambda_outlinedCardContent: @Composable ColumnScope.() -> Unit = {
        Text("Cuando un repartidor acepte un pedido, su actividad y GPS aparecerán aquí.", modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    /**
     * The reference to lambda_outlinedCardContent is read only when this lambda runs, so
     * declaration order inside the object does not matter. The body receives its receiver from the
     * card's content lambda.
     */
    val lambda_outlinedCardItem: @Composable LazyItemScope.() -> Unit = { CeviOutlinedCard(Modifier.fillMaxWidth()) { lambda_outlinedCardContent.invoke(this) } }
    val lambda_restaurantTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("Restaurante") }
    val lambda_closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }

    /* Expenses Section */
    val lambda_expensesControlTitle: @Composable () -> Unit = { Text("Control de Gastos") }
    val lambda_expenseTypeLabel: @Composable () -> Unit = { Text("Tipo de Gasto") }
    val lambda_quantityLabel: @Composable () -> Unit = { Text("Cantidad") }
    val lambda_unitValueLabel: @Composable () -> Unit = { Text("Valor unitario") }
    val lambda_dollarSign: @Composable () -> Unit = { Text("$") }
    val lambda_observationLabel: @Composable () -> Unit = { Text("Observación") }
    val lambda_addExpenseLabel: @Composable RowScope.() -> Unit = { Text("Agregar gasto") }
    val lambda_deleteSelectedLabel: @Composable RowScope.() -> Unit = { Text("Eliminar marcados") }
    val lambda_clearAllLabel: @Composable RowScope.() -> Unit = { Text("Vaciar todo") }
    val lambda_confirmClearAllLabel: @Composable RowScope.() -> Unit = { Text("Sí, vaciar todo") }
}
