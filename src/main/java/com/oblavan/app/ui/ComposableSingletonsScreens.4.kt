package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text content lambdas for the screens.
object `ComposableSingletons$ScreensKt` {
    /**
     * The RowScope receiver means this can only be passed where a RowScope content slot is
     * expected, such as a button's content, not as a plain label.
     */
    private val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    /**
     * The labels without a receiver fit any plain composable slot.
     */
    private val reviewDetectedOrderTitle: @Composable () -> Unit = {
        Text(text = "Revisar pedido detectado")
    }

    private val customerNameLabel: @Composable () -> Unit = {
        Text(text = "Nombre del cliente")
    }

    private val phoneOptionalLabel: @Composable () -> Unit = {
        Text(text = "Celular (opcional)")
    }

    private val pickupLabel: @Composable () -> Unit = {
        Text(text = "Retiro local")
    }

    private val deliveryLabel: @Composable () -> Unit = {
        Text(text = "Delivery")
    }

    private val deliveryAddressLabel: @Composable () -> Unit = {
        Text(text = "Dirección de entrega")
    }

    private val yesLabel: @Composable () -> Unit = {
        Text(text = "Sí")
    }

    private val noLabel: @Composable () -> Unit = {
        Text(text = "No")
    }

    /**
     * This is the Unicode minus sign, not the ASCII hyphen, so searches or edits must use the same
     * character.
     */
    private val minusLabel: @Composable () -> Unit = {
        Text(text = "−")
    }

    private val plusLabel: @Composable () -> Unit = {
        Text(text = "+")
    }

    private val notesLabel: @Composable () -> Unit = {
        Text(text = "Observaciones (puedes corregir o agregar)")
    }

    // Intentionally renders nothing.
    private val emptyContent: @Composable () -> Unit = {
    }

    private val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar")
    }

    private val reservationsTitle: @Composable () -> Unit = {
        Text(text = "📅 Reservaciones")
    }

    private val viewPremiumButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Ver Premium")
    }

    /**
     * This uses the fullwidth plus, a different character from the "+" in plusLabel.
     */
    private val addReservationButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "＋ Agregar reservación")
    }

    private val editButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Editar")
    }

    private val chargeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cobrar")
    }
}
