package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas for the Screens file: labels for buttons and fields, and list items.
class ComposableSingletonsScreensKt {
    /**
     * Each label is one shared lambda instance, created once and reused by every caller rather
     * than rebuilt on each recomposition.
     */
    companion object {
        /**
         * The RowScope receiver fits a Button content slot. The error color is read from
         * MaterialTheme when the lambda composes, so it follows whichever theme encloses the
         * button.
         */
        val cancelErrorLabel: @Composable RowScope.() -> Unit = {
                Text("Cancelar", color = MaterialTheme.colorScheme.error)
        }

        val cancelLabel: @Composable RowScope.() -> Unit = {
                Text("Cancelar")
        }

        /**
         * No receiver here, matching a text field's label slot rather than button content.
         */
        val nameLabel: @Composable () -> Unit = { Text("Nombre") }

        val notesLabel: @Composable () -> Unit = { Text("Observaciones") }

        val backLabel: @Composable RowScope.() -> Unit = {
                Text("Volver")
        }

        val receivedValueLabel: @Composable () -> Unit = { Text("Valor recibido") }

        val markReviewedLabel: @Composable RowScope.() -> Unit = {
                Text("Marcar revisada")
        }

        val printLabel: @Composable RowScope.() -> Unit = {
                Text("Imprimir")
        }

        /**
         * The LazyItemScope receiver means this can only be passed as a lazy list item.
         */
        val settingsHeadingItem: @Composable LazyItemScope.() -> Unit = {
                PremiumScreenHeading("Ajustes", "Personaliza la operación de este dispositivo", "Configuración")
        }

        val underConstructionLabel: @Composable RowScope.() -> Unit = {
            Text("EN CONSTRUCCIÓN")
        }

        val copyIdLabel: @Composable RowScope.() -> Unit = {
            Text("⧉ Copiar ID")
        }

        val editPersonalDataLabel: @Composable RowScope.() -> Unit = {
            Text("Editar Datos Personales y logo")
        }

        val changeLabel: @Composable RowScope.() -> Unit = {
            Text("Cambiar")
        }

        val copyIdSecondaryLabel: @Composable RowScope.() -> Unit = {
            Text("⧉ Copiar ID")
        }

        val addUserLabel: @Composable RowScope.() -> Unit = {
            Text("+ Usuario")
        }

        val deleteAccountLabel: @Composable RowScope.() -> Unit = {
            Text("Borrar cuenta", color = MaterialTheme.colorScheme.error)
        }

        val configureLabel: @Composable RowScope.() -> Unit = {
            Text("Configurar")
        }

    }
}
