package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable lambda holders for Screens.kt: the reusable text labels,
// list placeholders and button contents used by the screens.
internal object ComposableSingletonsScreensKt {
    /**
     * Held as vals so each label is a single lambda instance, reused on every recomposition
     * instead of being rebuilt.
     */
    private val assignNewDeliveryTitle: @Composable (() -> Unit) = { Text("Asignar nuevo Delivery") }
    private val clienteLabel: @Composable (() -> Unit) = { Text("Cliente") }
    private val telefonoLabel: @Composable (() -> Unit) = { Text("Teléfono") }
    private val direccionLabel: @Composable (() -> Unit) = { Text("Dirección (opcional)") }
    private val historialNotasTitle: @Composable (() -> Unit) = { Text("Historial notas") }
    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list's item content; the
     * 16.dp top padding separates it from the list's top edge.
     */
    private val noWhatsappOrdersItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "No hay pedidos WhatsApp IA en proceso.",
            modifier = Modifier.padding(top = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * Styled the same as noWhatsappOrdersItem so both empty lists look alike.
     */
    private val noNotesItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "No hay notas pendientes de revisar.",
            modifier = Modifier.padding(top = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
     * passed as button content unchanged.
     */
    private val imprimirButtonText: @Composable (RowScope.() -> Unit) = { Text("Imprimir") }
    private val aprobarButtonText: @Composable (RowScope.() -> Unit) = { Text("Aprobar") }
    private val negarButtonText: @Composable (RowScope.() -> Unit) = { Text("Negar") }
    private val reintentarImpresionButtonText: @Composable (RowScope.() -> Unit) = { Text("Reintentar impresión") }
    private val cobrarYEntregarButtonText: @Composable (RowScope.() -> Unit) = { Text("Cobrar y entregar") }
    private val asignarDeliveryButtonText: @Composable (RowScope.() -> Unit) = { Text("Asignar Delivery") }
    private val pedidoListoButtonText: @Composable (RowScope.() -> Unit) = { Text("Pedido listo") }
    /**
     * Unlike the other button labels, this one uses the theme's error color.
     */
    private val cancelarErrorButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar", color = MaterialTheme.colorScheme.error)
    }
    private val cancelarPedidoButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancelar pedido") }
    private val volverButtonText: @Composable (RowScope.() -> Unit) = { Text("Volver") }
}
