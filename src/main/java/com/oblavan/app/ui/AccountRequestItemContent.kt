/*
 * Renders one account request as a card in a lazy list, taking the request by index from the list
 * given at construction. It shows the requester's name and role, then two optional lines, the
 * requested name and the received time, and last the deny and approve buttons. Both buttons call
 * the view model's reviewRequest.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.AccountRequest

internal class AccountRequestItemContent(
    private val items: List<AccountRequest>,
    private val vm: MainViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in 0 until items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val r = items[index]
        CeviOutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(r.userName, fontWeight = FontWeight.Bold)
                Text(r.role)
                // The requested name line appears only for name requests that carry a
                // non-blank name.
                if (r.type == "NAME" && r.requestedDisplay.isNotBlank()) {
                    Text(
                        "Nombre solicitado: ${r.requestedDisplay}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // When the formatted time is blank, the whole "Recibida el" line is dropped.
                formatDeviceTime(r.createdAt).takeIf { it.isNotBlank() }?.let { date ->
                    Text(
                        "Recibida el $date",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Negar passes false and Aprobar passes true. Both pass the whole request
                    // object r, not a field of it.
                    TextButton(onClick = { vm.reviewRequest(r, false) }) { Text("Negar") }
                    TextButton(onClick = { vm.reviewRequest(r, true) }) { Text("Aprobar") }
                }
            }
        }
    }
}
