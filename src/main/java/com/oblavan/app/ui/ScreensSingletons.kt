package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Composable lambda constants used by the Screens UI: button labels, text labels and empty placeholder slots.
private val cobrarEImprimirButtonLabel: @Composable RowScope.() -> Unit = { Text("Cobrar e imprimir") }

/**
 * Each label is a top-level val, so one lambda instance is created once and shared by every call
 * site and recomposition. The RowScope receiver matches the content slot of Material3 buttons.
 */
private val descargarTicketLabel: @Composable RowScope.() -> Unit = { Text("Descargar Ticket") }

private val cancelarLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }

/**
 * No receiver, so these fit slots typed as a plain composable lambda.
 */
private val consumidorFinalLabel: @Composable () -> Unit = { Text("Consumidor Final") }

private val clienteLabel: @Composable () -> Unit = { Text("Cliente") }

private val payPhoneCardLabel: @Composable () -> Unit = { Text("PayPhone · Tarjeta crédito/débito") }

private val valorRecibidoLabel: @Composable () -> Unit = { Text("Valor recibido") }

/**
 * Renders nothing; fills a slot that requires a composable but should stay blank.
 */
private val emptyDialogSlot: @Composable () -> Unit = {}

private val cerrarLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }

private val cobrarConPayPhoneLabel: @Composable () -> Unit = { Text("Cobrar con PayPhone") }

private val menuIaLabel: @Composable RowScope.() -> Unit = { Text("✨ Menú IA") }

private val agregarLabel: @Composable RowScope.() -> Unit = { Text("+ Agregar") }

private val agregarPrimerProductoLabel: @Composable RowScope.() -> Unit = { Text("Agregar primer producto", fontWeight = FontWeight.Bold) }

private val emptyMenuSlot: @Composable () -> Unit = {}

private val analizandoMenuLabel: @Composable () -> Unit = { Text("Analizando el menú") }
