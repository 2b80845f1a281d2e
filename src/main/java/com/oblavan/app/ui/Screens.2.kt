package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable label lambdas for the buttons and dialogs of the screens.
private val modificarLabel: @Composable RowScope.() -> Unit = { Text("Modificar") }

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val cobrarLabel: @Composable RowScope.() -> Unit = { Text("Cobrar") }

/**
 * The error color is read from MaterialTheme when the label composes, so it follows the theme in
 * effect at that point.
 */
private val anularPedidoLabel: @Composable RowScope.() -> Unit = { Text("Anular pedido", color = MaterialTheme.colorScheme.error) }

private val cerrarButtonLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }

private val cerrarDialogButtonLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }

private val cobrarTodoLabel: @Composable RowScope.() -> Unit = { Text("Cobrar todo") }

private val cobrarParcialLabel: @Composable RowScope.() -> Unit = { Text("Cobrar parcial") }

private val cancelarLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }

/**
 * This has no RowScope receiver, unlike the labels, so it fits slots that are not row-scoped.
 */
private val emptyContent: @Composable () -> Unit = {}

private val continuarAlCobroLabel: @Composable RowScope.() -> Unit = { Text("Continuar al cobro") }

private val volverLabel: @Composable RowScope.() -> Unit = { Text("Volver") }

/**
 * This is the Unicode minus sign (U+2212), not the ASCII hyphen-minus, so it pairs visually with
 * the plus label.
 */
private val minusLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }

private val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }

// ---- Cobro ----

private val registrarPagoParcialLabel: @Composable RowScope.() -> Unit = { Text("Registrar pago parcial") }

private val registrarSinReciboLabel: @Composable RowScope.() -> Unit = { Text("Registrar sin recibo") }

private val registrarEImprimirLabel: @Composable RowScope.() -> Unit = { Text("Registrar e imprimir") }

private val cobrarSinReciboLabel: @Composable RowScope.() -> Unit = { Text("Cobrar (sin recibo)") }
