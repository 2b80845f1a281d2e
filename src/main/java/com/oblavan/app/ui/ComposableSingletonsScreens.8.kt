package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas for the screens: button texts, field labels and dialog texts.
private val activateProductionConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "Sí, activar Producción")
}

private val reviewDataText: @Composable RowScope.() -> Unit = {
    Text(text = "Revisar datos")
}

private val activateProductionTitle: @Composable () -> Unit = {
    Text(text = "Activar Producción SRI")
}

/**
 * Shown before Production is activated. It warns that every newly charged sale afterwards produces
 * a real tax receipt, so it must match what activation actually does.
 */
private val activateProductionWarning: @Composable () -> Unit = {
    Text(
        text = "Desde este momento, cada nueva venta cobrada generará un comprobante tributario real. Confirma que el RUC, direcciones, establecimiento y punto de emisión sean correctos."
    )
}

/**
 * RowScope receivers fit button content slots, while plain () -> Unit values fit title, text and
 * label slots. A value can't move between the two kinds without changing its type.
 */
private val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Guardar")
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
}

private val changeAdminAccessTitle: @Composable () -> Unit = {
    Text(text = "Cambiar acceso Administrador")
}

private val newUserLabel: @Composable () -> Unit = {
    Text(text = "Nuevo usuario")
}

private val newPasswordLabel: @Composable () -> Unit = {
    Text(text = "Nueva contraseña")
}

private val repeatPasswordLabel: @Composable () -> Unit = {
    Text(text = "Repetir contraseña")
}

private val createButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Crear")
}

/**
 * Kept separate from cancelButtonText despite the identical text, so editing one leaves the other
 * button unchanged.
 */
private val cancelCreateButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
}

private val createAccessTitle: @Composable () -> Unit = {
    Text(text = "Crear acceso")
}

private val userLabel: @Composable () -> Unit = {
    Text(text = "Usuario")
}

private val nameLabel: @Composable () -> Unit = {
    Text(text = "Nombre")
}

private val passwordPinLabel: @Composable () -> Unit = {
    Text(text = "Contraseña / PIN")
}

private val adminRoleLabel: @Composable () -> Unit = {
    Text(text = "Admin")
}

private val waiterRoleLabel: @Composable () -> Unit = {
    Text(text = "Mesero")
}
