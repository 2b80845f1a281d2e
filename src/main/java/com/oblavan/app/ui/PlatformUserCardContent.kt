/*
 * Renders one platform user as a card showing their name, username, active-state chip, role and
 * sign-in method, and the assigned venue or owner label. For non-owner accounts it adds action
 * buttons. The card only reads the passed account and never changes it. Reset requests are handed
 * out by writing the account into the shared resetTarget state for the caller to act on.
 * Activation changes are delegated to MainViewModel.setPlatformUserEnabled, and the card shows
 * the new state only when it is recomposed with an updated account.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.PlatformUserAccount
import com.oblavan.app.model.UserRole

// Contenido de la tarjeta de un usuario en la lista de usuarios de la plataforma.
@Composable
internal fun PlatformUserCard(
    account: PlatformUserAccount,
    restaurantName: String,
    viewModel: MainViewModel,
    resetTarget: MutableState<PlatformUserAccount?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the name column take the leftover width, so the status chip keeps its
            // natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // A blank or whitespace-only display name falls back to the username, so the bold
                // line is never empty.
                Text(
                    text = account.displayName.ifBlank { account.username },
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = account.username,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A fixed color is used for active accounts and the theme error color for inactive
            // ones, and the chip fills with it at 14% alpha.
            val statusBackground = if (account.active) Color(0xFF16856C) else MaterialTheme.colorScheme.error
            Surface(
                shape = RoundedCornerShape(50),
                color = statusBackground.copy(alpha = 0.14f)
            ) {
                Text(
                    text = if (account.active) "Activo" else "Inactivo",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Text(
            text = platformRoleLabel(account.role) + " · " + (if (account.usesGoogle) "Acceso Google" else "Usuario y PIN"),
            style = MaterialTheme.typography.bodySmall
        )
        // Owners always read as platform owner. Otherwise blank parts are dropped before joining.
        // For example, name "Centro" with a blank code gives "Centro", and both blank gives "Local
        // no asignado".
        Text(
            text = if (account.role == UserRole.SUPER_ADMIN) "Propietario de la plataforma" else listOf(restaurantName, account.restaurantCode).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Local no asignado" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The note is shown only for Google sign-in accounts, where the password is not held by
        // the app.
        if (account.usesGoogle) {
            Text(
                text = "La contraseña pertenece a Google y nunca es visible para saas.example.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // SUPER_ADMIN accounts get no buttons, so the owner can't be reset or deactivated from
        // this card.
        if (account.role != UserRole.SUPER_ADMIN) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // If resetting is not allowed, the toggle button is the only weighted child and
                // takes the full row width.
                if (account.canResetPin) {
                    // The click only stores the account in resetTarget, and whoever owns that
                    // state runs the reset flow. Keying remember on the account rebuilds the
                    // lambda when a different account is shown.
                    OutlinedButton(
                        onClick = remember(account) { { resetTarget.value = account } },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Restablecer", maxLines = 1)
                    }
                }
                // The toggle passes the current account snapshot to the view model. The label and
                // color here come from account.active, so they change only after an updated
                // account is passed in.
                Button(
                    onClick = remember(viewModel, account) { { viewModel.setPlatformUserEnabled(account, !account.active) } },
                    modifier = Modifier.weight(1f),
                    colors = if (account.active) {
                        ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    } else {
                        ButtonDefaults.buttonColors()
                    }
                ) {
                    Text(if (account.active) "Desactivar" else "Activar")
                }
            }
        }
    }
}
