package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached content lambdas for labels and titles used in the screens' buttons and dialogs.

internal val probarButtonContent: @Composable RowScope.() -> Unit = {
    Text("Probar")
}
internal val cerrarSesionButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cerrar sesión")
}
/**
 * Renders nothing. Passing this shared instance instead of a new empty lambda keeps the argument
 * identical across recompositions.
 */
internal val emptyContent: @Composable () -> Unit = {
}
internal val cancelarButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}
internal val datosDelRestauranteTitle: @Composable () -> Unit = {
    Text("Datos del restaurante")
}
internal val borrarButtonContent: @Composable RowScope.() -> Unit = {
    Text("Borrar")
}
/**
 * Same label as cancelarButtonContent but a separate value, so changing one dialog's wording
 * leaves the other unchanged.
 */
internal val cancelarBorrarButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}
internal val borrarCuentaTitle: @Composable () -> Unit = {
    Text("Borrar cuenta")
}
internal val guardarButtonContent: @Composable RowScope.() -> Unit = {
    Text("Guardar")
}
internal val cerrarButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}
internal val whatsAppPremiumTitle: @Composable () -> Unit = {
    Text("WhatsApp IA · Premium")
}
internal val conectarConMetaButtonContent: @Composable RowScope.() -> Unit = {
    Text("Conectar con Meta")
}
internal val actualizarEstadoButtonContent: @Composable RowScope.() -> Unit = {
    Text("Actualizar estado")
}
internal val instruccionesIaTitle: @Composable () -> Unit = {
    Text("Instrucciones para la IA")
}
internal val instruccionesIaHint: @Composable () -> Unit = {
    Text("Ejemplo: horario o sectores de entrega. Los precios siempre se toman del menú.")
}
/**
 * The error color is read from MaterialTheme when the text composes, so it follows whichever color
 * scheme the surrounding theme supplies.
 */
internal val desconectarNumeroButtonContent: @Composable RowScope.() -> Unit = {
    Text("Desconectar número", color = MaterialTheme.colorScheme.error)
}
internal val cerrarFacturacionButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}
internal val facturacionSriTitle: @Composable () -> Unit = {
    Text("Facturación electrónica SRI")
}
