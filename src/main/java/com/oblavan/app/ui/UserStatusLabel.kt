/*
 * Renders a row label whose text depends on the user's active flag: "Bloquear" when active,
 * "Habilitar" otherwise.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblavan.app.model.PlatformUserAccount

private class UserStatusLabel(private val user: PlatformUserAccount) {
    @Composable
    operator fun RowScope.invoke() = Text(if (user.active) "Bloquear" else "Habilitar")
}
