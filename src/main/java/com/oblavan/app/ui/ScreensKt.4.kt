package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-level vals hold a single lambda instance, so every call site gets the same reference on each
 * recomposition. The RowScope receiver matches the content slot of Material3 buttons.
 */
private val pdfButtonText: @Composable RowScope.() -> Unit = {
    Text("PDF")
}

/**
 * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
 */
private val noShiftTurnsText: @Composable LazyItemScope.() -> Unit = {
    Text("Todavía no hay turnos de Caja para hoy.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val noDeliveriesText: @Composable LazyItemScope.() -> Unit = {
    Text("Sin entregas en este turno.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * These header lambdas take no receiver, so they fit any plain composable slot.
 */
private val typeHeader: @Composable () -> Unit = {
    Text("Tipo")
}

private val subjectHeader: @Composable () -> Unit = {
    Text("Asunto")
}

private val detailHeader: @Composable () -> Unit = {
    Text("Detalle")
}

private val sendNoteButtonText: @Composable RowScope.() -> Unit = {
    Text("Enviar nota")
}

private val legendText: @Composable () -> Unit = {
    Text("● Repartidor   ● Destino", modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val loadingStreetsText: @Composable () -> Unit = {
    Text("Cargando calles…", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), style = MaterialTheme.typography.labelSmall)
}

private val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}

private val scooterEmoji: @Composable () -> Unit = {
    Text("🛵", fontSize = 21.sp, modifier = Modifier.padding(5.dp))
}

private val openLocationButtonText: @Composable RowScope.() -> Unit = {
    Text("Abrir ubicación")
}

private val navigateToDestinationText: @Composable RowScope.() -> Unit = {
    Text("Navegar al destino")
}

private val deliveredButtonText: @Composable RowScope.() -> Unit = {
    Text("Entregado")
}

private val downloadPdfButtonText: @Composable RowScope.() -> Unit = {
    Text("Descargar PDF")
}

/**
 * The explicit color overrides the content color the button would otherwise supply.
 */
private val emptyAllButtonText: @Composable RowScope.() -> Unit = {
    Text("Vaciar todo", color = Red)
}
