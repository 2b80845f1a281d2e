/*
 * Provides a password visibility toggle: a checkbox row whose state the caller holds, and a helper
 * that masks field text unless that state is true.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Returns no transformation when visible, otherwise a new masking transformation on every call.
 */
fun passwordTransformation(visible: Boolean): VisualTransformation =
    if (visible) VisualTransformation.None else PasswordVisualTransformation()

@Composable
fun ShowPasswordOption(
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    label: String = "Mostrar contraseña"
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox keeps no state of its own; it shows visible and reports each toggle back
        // through onVisibleChange.
        Checkbox(checked = visible, onCheckedChange = onVisibleChange)
        Text(label)
    }
}
