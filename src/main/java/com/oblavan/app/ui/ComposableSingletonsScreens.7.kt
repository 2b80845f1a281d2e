package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Cached composable lambdas of the screens file, each one a text label or
// button caption used by the tax data and signature screens.
internal val taxSetupNotice: @Composable () -> Unit = {
    Text(
        text =
            "Configuración segura para los planes Medio y Premium. " +
                "Empezaremos siempre en el ambiente de pruebas del SRI.",
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The label only states the 13-digit length; no check happens here.
 */
internal val rucLabel: @Composable () -> Unit = {
    Text("RUC · 13 dígitos")
}

internal val businessNameLabel: @Composable () -> Unit = {
    Text("Razón social")
}

internal val tradeNameLabel: @Composable () -> Unit = {
    Text("Nombre comercial · opcional")
}

internal val headOfficeAddressLabel: @Composable () -> Unit = {
    Text("Dirección matriz")
}

internal val establishmentAddressLabel: @Composable () -> Unit = {
    Text("Dirección del establecimiento")
}

internal val billingEmailLabel: @Composable () -> Unit = {
    Text("Correo para facturación")
}

internal val establishmentLabel: @Composable () -> Unit = {
    Text("Establecimiento")
}

internal val emissionPointLabel: @Composable () -> Unit = {
    Text("Punto emisión")
}

internal val nextInvoiceSequenceLabel: @Composable () -> Unit = {
    Text("Siguiente secuencial de factura")
}

internal val specialTaxpayerResolutionLabel: @Composable () -> Unit = {
    Text("Resolución contribuyente especial · opcional")
}

internal val withholdingAgentResolutionLabel: @Composable () -> Unit = {
    Text("Resolución agente de retención · opcional")
}

/**
 * Typed with a RowScope receiver so it fits the content slot of a Material3 button directly; a
 * plain () -> Unit lambda would not match that parameter.
 */
internal val saveTaxDataButtonContent: @Composable RowScope.() -> Unit = {
    Text("Guardar datos tributarios")
}

internal val signaturePasswordLabel: @Composable () -> Unit = {
    Text("Contraseña de la firma")
}

/**
 * Uses the same RowScope receiver as the save caption, for the same reason.
 */
internal val encryptAndSaveSignatureButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cifrar y guardar firma")
}

/**
 * The error colour is read from MaterialTheme when the caption composes, so it follows whichever
 * theme wraps the calling screen.
 */
internal val deleteSavedSignatureButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Eliminar firma guardada",
        color = MaterialTheme.colorScheme.error,
    )
}
