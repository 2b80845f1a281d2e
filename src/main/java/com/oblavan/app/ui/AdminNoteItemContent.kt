/*
 * Renders one admin note as a card in a lazy list, taking the note by index from the list given at
 * construction. The first line joins type, subject and comment. The second joins the
 * device-formatted creation time with the sender's name.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.AdminNote

internal class AdminNoteItemContent(
    private val items: List<AdminNote>,
    private val vm: MainViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in 0 until items.size, or this lookup throws.
        val n = items[index]
        CeviOutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text("${n.type}: ${n.subject} · ${n.comment}")
                // This line is always shown. A blank or whitespace-only sender name falls back to
                // "Admin", and a blank formatted time leaves the line as " · Admin".
                Text(
                    "${formatDeviceTime(n.createdAt)} · ${n.sentByName.ifBlank { "Admin" }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Deletes the note at once, with no confirmation step.
                TextButton(onClick = { vm.deleteNote(n) }) { Text("Eliminar") }
            }
        }
    }
}
