/*
 * Holds fixed Spanish UI text as composable lambdas stored in `val`s of one object, so each label,
 * title, header and note is a single shared instance that callers pass into composable slots
 * rather than re-creating it. The receiver type of each lambda decides which slots accept it:
 * `RowScope` values fit row-scoped content such as Material3 button content, `LazyItemScope`
 * values fit lazy-list item content, and plain `() -> Unit` values fit label or title slots. No
 * state is shared between the lambdas and none takes parameters. Theme colours and typography are
 * read inside the lambdas, so they resolve against whatever `MaterialTheme` is current when they
 * compose.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsSaasScreens {
    val temporaryPasswordLabel: @Composable () -> Unit = {
        Text(text = "Contraseña temporal")
    }

    /**
     * The 8-character minimum exists only in this text; nothing in this object checks a password.
     */
    val newPasswordLabel: @Composable () -> Unit = {
        Text(text = "Nueva contraseña · mínimo 8 caracteres")
    }

    val confirmNewPasswordLabel: @Composable () -> Unit = {
        Text(text = "Confirmar nueva contraseña")
    }

    /**
     * The `RowScope` receiver is what lets this be handed to row-scoped content.
     */
    val changePasswordAndEnterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cambiar contraseña e ingresar")
    }

    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar sesión")
    }

    val lambda1557479790: @Composable RowScope.() -> Unit = {
        Text(text = "Salir")
    }

    /**
     * Emits two `Text`s in one item with no wrapping layout; the subtitle takes its colour from
     * `onSurfaceVariant` at composition time.
     */
    val activityHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Actividad de la plataforma",
            fontWeight = FontWeight.Bold,
            style =
                MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Registros, usuarios, accesos y compras de licencias en tiempo real",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    val noActivityText: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Todavía no hay actividad registrada.")
    }

    val paymentsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Pagos de suscripciones",
            fontWeight = FontWeight.Bold,
            style =
                MaterialTheme.typography.headlineSmall,
        )
    }

    val noPaymentsText: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Aún no hay transacciones registradas.")
    }

    /**
     * `padding(13.dp)` applies on every side, so the text's box grows by 26dp in width and 26dp in
     * height.
     */
    val passwordsNotStoredNote: @Composable () -> Unit = {
        Text(
            modifier = Modifier.padding(13.dp),
            text =
                "Por seguridad no se guardan ni se pueden consultar contraseñas. Puedes bloquear una cuenta o asignar un PIN temporal nuevo a Meseros, Delivery y Administradores con PIN.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    val userSearchLabel: @Composable () -> Unit = {
        Text(text = "Buscar usuario, local o rol")
    }

    val noUsersFoundText: @Composable LazyItemScope.() -> Unit = {
        Text(text = "No se encontraron usuarios.")
    }

    /**
     * Button-style label for the temporary PIN action, kept as its own value apart from the dialog
     * title and field label below.
     */
    val lambdaMinus1563304613: @Composable RowScope.() -> Unit = {
        Text(text = "PIN temporal")
    }

    val changePinLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cambiar PIN")
    }

    /**
     * Several separate values show the same "Cancelar" text; each is its own instance, so editing
     * one leaves the others unchanged.
     */
    val cancelPinLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    val assignTemporaryPinTitle: @Composable () -> Unit = {
        Text(text = "Asignar PIN temporal")
    }

    /**
     * The 5-to-12-digit range is only stated here; enforcing it is left to whatever reads the
     * field.
     */
    val temporaryPinLabel: @Composable () -> Unit = {
        Text(text = "PIN temporal · 5 a 12 números")
    }

    val lambdaMinus103266385: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    /**
     * `spacedBy(5.dp)` puts space only between children, so these two texts get exactly one 5dp
     * gap, while the 12dp padding surrounds the whole column.
     */
    val lambdaMinus516367034: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = "Dos formas de vender",
                fontWeight = FontWeight.Bold,
            )
            Text(
                text =
                    "Google Play administra las compras dentro de la app. Activa el control manual si recibes una transferencia o necesitas suspender un restaurante.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    val lambda1294924859: @Composable RowScope.() -> Unit = {
        Text(text = "Activar Demo por 6 horas")
    }

    val lambdaMinus396633568: @Composable () -> Unit = {
        Text(text = "Días de vigencia")
    }

    val lambda1925318285: @Composable () -> Unit = {
        Text(text = "Importe recibido USD")
    }

    val lambda981504964: @Composable () -> Unit = {
        Text(text = "Referencia o comprobante")
    }

    /**
     * The Free limits of 1 user and 1 table appear only as text here; no value in this object sets
     * or checks them.
     */
    val plansHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Planes mensuales",
            fontWeight = FontWeight.Bold,
            style =
                MaterialTheme.typography.headlineSmall,
        )
        Text(
            text =
                "Los planes pagados son editables. Free permanece en 1 usuario y 1 mesa, con edición del menú habilitada.",
        )
    }

    val savePlanLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Guardar")
    }

    val cancelPlanLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    val referencePriceLabel: @Composable () -> Unit = {
        Text(text = "Precio referencial USD")
    }

    val maxUsersLabel: @Composable () -> Unit = {
        Text(text = "Máximo de usuarios")
    }

    val maxTablesLabel: @Composable () -> Unit = {
        Text(text = "Máximo de mesas")
    }

    val lambdaMinus64388967: @Composable RowScope.() -> Unit = {
        Text(text = "Suscribirme con Google Play")
    }

    val lambdaMinus1262054484: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar sesión")
    }

    val lambda650637702: @Composable RowScope.() -> Unit = {
        Text(text = "Comprar o cambiar plan")
    }

    val lambda1889863053: @Composable RowScope.() -> Unit = {
        Text(text = "Continuar con Google Play")
    }

    val lambdaMinus1745612386: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    val lambda691863801: @Composable () -> Unit = {
        Text(text = "Comprar o cambiar plan")
    }

    val lambdaMinus273152444: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar")
    }

    val customersTitle: @Composable () -> Unit = {
        Text(text = "Clientes")
    }

    val addCustomerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+ Agregar cliente")
    }

    val saveCustomerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Guardar")
    }

    /**
     * Uses `colorScheme.error` so the delete action stands apart from the neighbouring save and
     * cancel labels, and it follows theme changes.
     */
    val deleteCustomerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Eliminar",
            color = MaterialTheme.colorScheme.error,
        )
    }

    val cancelCustomerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    val customerNamesLabel: @Composable () -> Unit = {
        Text(text = "Nombres y apellidos")
    }

    val customerTaxIdLabel: @Composable () -> Unit = {
        Text(text = "Cédula, RUC o pasaporte")
    }

    val customerAddressLabel: @Composable () -> Unit = {
        Text(text = "Dirección")
    }

    val customerPhoneLabel: @Composable () -> Unit = {
        Text(text = "Celular")
    }

    val customerInvoiceEmailLabel: @Composable () -> Unit = {
        Text(text = "Correo para enviar la factura · opcional")
    }

    val lambdaMinus1515394895: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    val pedidosYaTitle: @Composable () -> Unit = {
        Text(text = "Registro manual PEDIDOS YA")
    }

    val pedidosYaViewPlansLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ver planes")
    }

    /**
     * `onErrorContainer` is a colour for content drawn on `errorContainer`; this `Text` sets no
     * background, so how readable it is depends on the surface it is placed on.
     */
    val openCashFirstNote: @Composable () -> Unit = {
        Text(
            modifier = Modifier.padding(10.dp),
            text = "Abre Caja antes de registrar una venta de PEDIDOS YA.",
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val pedidosYaNotesLabel: @Composable () -> Unit = {
        Text(text = "Observaciones")
    }
}
