package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Reusable composable content for the screens: text labels, button contents, section titles
// and the header for assigned orders.

internal val `lambda$582462441`: @Composable () -> Unit =
    {
        Text("Estado")
    }

/**
 * Each top-level value is one lambda instance shared by every caller.
 */
internal val `lambda$-1619261280`: @Composable () -> Unit =
    {
        Text("Cantidad sugerida")
    }

internal val `lambda$-1979720991`: @Composable () -> Unit =
    {
        Text("Comentario")
    }

/**
 * The RowScope receiver fits row-based content slots such as a Material3 button's, so this value
 * can only go where a RowScope lambda is expected.
 */
internal val `lambda$1503905136`: @Composable RowScope.() -> Unit =
    {
        Text("Enviar nota al Administrador")
    }

/**
 * The LazyItemScope receiver limits use to lazy list items.
 */
internal val `lambda$-725270714`: @Composable LazyItemScope.() -> Unit =
    {
        SectionTitle("Notas enviadas")
    }

internal val `lambda$1716625446`: @Composable RowScope.() -> Unit =
    {
        Text("Imprimir")
    }

internal val `lambda$-1321623700`: @Composable RowScope.() -> Unit =
    {
        Text("Cerrar sesión")
    }

internal val `lambda$-451329996`: @Composable RowScope.() -> Unit =
    {
        Text("Cerrar")
    }

internal val `lambda$-461076431`: @Composable () -> Unit =
    {
        Text("Perfil y configuración")
    }

internal val `lambda$2058908108`: @Composable RowScope.() -> Unit =
    {
        Text("Cambiar foto")
    }

/**
 * Same text as the earlier sign-out label, but a separate value; editing one leaves the other
 * unchanged.
 */
internal val `lambda$-1464946640`: @Composable RowScope.() -> Unit =
    {
        Text("Cerrar sesión")
    }

internal val `lambda$1483319927`: @Composable () -> Unit =
    {
        Text("Solicitar nuevo nombre")
    }

internal val `lambda$-136107184`: @Composable RowScope.() -> Unit =
    {
        Text("Enviar solicitud de nombre")
    }

internal val `lambda$-1972189664`: @Composable () -> Unit =
    {
        Text("Nueva contraseña / PIN")
    }

internal val `lambda$1124042367`: @Composable () -> Unit =
    {
        Text("Repetir contraseña / PIN")
    }

internal val `lambda$831485113`: @Composable RowScope.() -> Unit =
    {
        Text("Solicitar cambio de contraseña")
    }

internal val `lambda$432432714`: @Composable LazyItemScope.() -> Unit =
    {
        SectionTitle("Por entregar")
    }

/**
 * Runs as one lazy list item, so the heading scrolls with the list; the 8 dp spacer sits inside
 * that item, below the heading.
 */
internal val `lambda$34836437`: @Composable LazyItemScope.() -> Unit =
    {
        PremiumScreenHeading("Pedidos asignados", "Toca un pedido para ver GPS, cliente y completar entrega", "Ruta activa")
        Spacer(Modifier.height(8.dp))
    }
