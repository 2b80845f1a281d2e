package com.oblavan.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.oblavan.app.R

/*
 * Part of the screen content holders: lambdas used as composable content
 * for the Screens file, kept as plain composable values.
 */
@Suppress("ObjectPropertyName")
val `lambda-1` : @Composable() () -> Unit =
    {
        androidx.compose.material3.Text(
            "Cancelar pedido WhatsApp IA"
        )
    }

@Suppress("ObjectPropertyName")
val `lambda-2` : @Composable() () -> Unit =
    {
        androidx.compose.material3.Text(
            "El pedido saldrá de pendientes y no contará como venta."
        )
    }

@Suppress("ObjectPropertyName")
val `lambda-3` : @Composable() () -> Unit =
    {
    }

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
 * straight as a button's content.
 */
@Suppress("ObjectPropertyName")
val `lambda-4` : @Composable() androidx.compose.foundation.layout.RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        "Cerrar"
    )
}

@Suppress("ObjectPropertyName")
val `lambda-5` : @Composable() () -> Unit =
    {
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // Color.Unspecified keeps the drawable's own colors; Icon otherwise tints it with the
            // current content color, flattening a multi-color logo to one color.
            Icon(
                painter = painterResource(R.drawable.ic_whatsapp),
                contentDescription = "WhatsApp IA",
                modifier = Modifier.size(31.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(9.dp))
            // CenterVertically on the Row centers the 31 dp icon against this two-line block.
            androidx.compose.foundation.layout.Column {
                androidx.compose.material3.Text(
                    "WhatsApp IA"
                )
                androidx.compose.material3.Text(
                    "Pedidos por captura",
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                )
            }
        }
    }

/**
 * RowScope receiver, like lambda-4, so it fits a button's content slot.
 */
@Suppress("ObjectPropertyName")
val `lambda-6` : @Composable() androidx.compose.foundation.layout.RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        "Ver Premium"
    )
}

@Suppress("ObjectPropertyName")
val `lambda-7` : @Composable() () -> Unit =
    {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(
                10.dp
            ),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement
                .spacedBy(2.dp)
        ) {
            androidx.compose.material3.Text(
                "Formato recomendado en el último mensaje:",
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
            // Each "\n" starts a new line, so the sample shows one FIELD: value pair per line.
            androidx.compose.material3.Text(
                "CLIENTE: Jessica\nPEDIDO: 2 almuerzos completos\nMODALIDAD: DELIVERY",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
            androidx.compose.material3.Text(
                "También acepta NOMBRE y RETIRO LOCAL. Para Delivery puede agregar DIRECCIÓN y OBSERVACIÓN.",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall
            )
        }
    }
