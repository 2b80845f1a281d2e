package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Top-level vals are initialized once, so every caller receives the same lambda instance instead
 * of a new one on each recomposition.
 */
private val productionActiveColumn: @Composable () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Producción activa", color = ceviTeal, fontWeight = FontWeight.Bold)
        Text("Las nuevas ventas cobradas se enviarán automáticamente al SRI.", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The RowScope receiver matches the content slot type of Material3 Button and TextButton, so these
 * lambdas can be passed there directly.
 */
private val pauseSriBillingButtonText: @Composable RowScope.() -> Unit = {
    Text("Pausar facturación SRI")
}

private val activateProductionButtonText: @Composable RowScope.() -> Unit = {
    Text("Activar facturación en Producción")
}

private val blockedProductionButtonText: @Composable RowScope.() -> Unit = {
    Text("Producción bloqueada hasta aprobar pruebas")
}

private val updateTextButtonText: @Composable RowScope.() -> Unit = { Text("Actualizar") }

private val ridePdfTextButtonText: @Composable RowScope.() -> Unit = { Text("RIDE PDF") }

private val xmlTextButtonText: @Composable RowScope.() -> Unit = { Text("XML") }

private val retryTextButtonText: @Composable RowScope.() -> Unit = { Text("Reintentar") }

private val resendInvoiceTextButtonText: @Composable RowScope.() -> Unit = { Text("Reenviar factura por correo") }

/**
 * Taking the color from the theme's error role keeps it in step with the active color scheme.
 */
private val deleteTextButtonText: @Composable RowScope.() -> Unit = { Text("Eliminar", color = MaterialTheme.colorScheme.error) }

private val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

private val deleteSignatureText: @Composable () -> Unit = { Text("Eliminar firma electrónica") }

private val deleteServerCopyText: @Composable () -> Unit = {
    Text("La copia cifrada del servidor se eliminará. Para facturar tendrás que cargarla nuevamente.")
}
