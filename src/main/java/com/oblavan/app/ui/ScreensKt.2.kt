package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Cached lambdas that draw the labels, hints and button texts used on the screens.

private val RestaurantNameLabel: @Composable () -> Unit = { Text("Nombre del Restaurante") }

private val PhoneLabel: @Composable () -> Unit = { Text("Celular") }

private val AdminUserLabel: @Composable () -> Unit = { Text("Usuario Admin") }

private val PasswordLabel: @Composable () -> Unit = { Text("Contraseña") }

private val ConfirmPasswordLabel: @Composable () -> Unit = { Text("Confirmar contraseña") }

private val PrivateCodeLabel: @Composable () -> Unit = { Text("Código privado del restaurante") }

private val ConfirmPrivateCodeLabel: @Composable () -> Unit = { Text("Confirmar código privado") }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these values can be
 * passed straight in as a button's content. The label values have no receiver and do not fit that
 * slot.
 */
private val NextButtonText: @Composable RowScope.() -> Unit = { Text("Siguiente", fontWeight = FontWeight.Bold) }

private val BackButtonText: @Composable RowScope.() -> Unit = { Text("Atrás") }

private val RestaurantCodeLabel: @Composable () -> Unit = { Text("Código del restaurante") }

private val AutoCodeHint: @Composable () -> Unit = { Text("Código automático del local, visible en Ajustes") }

/**
 * The colour is read from MaterialTheme at composition, so it follows whichever theme wraps the
 * call site.
 */
private val BulletText: @Composable () -> Unit = { Text("●", color = MaterialTheme.colorScheme.primary, fontSize = 10.sp) }

private val PinLabel: @Composable () -> Unit = { Text("Contraseña / PIN") }

private val DotsText: @Composable () -> Unit = { Text("••", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) }

private val EnterPanelButtonText: @Composable RowScope.() -> Unit = { Text("Ingresar al panel", fontWeight = FontWeight.Bold) }

private val CopyIdButtonText: @Composable RowScope.() -> Unit = { Text("⧉ Copiar ID") }

/**
 * Same text as CopyIdButtonText, but editing one does not change the other.
 */
private val CopyIdOutlinedButtonText: @Composable RowScope.() -> Unit = { Text("⧉ Copiar ID") }

private val FingerprintButtonText: @Composable RowScope.() -> Unit = { Text("Ingresar con huella") }
