/*
 * Renders one table as text showing its number and its amount formatted by money; the row scope
 * argument is accepted but not used.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.oblavan.app.model.RestaurantTable

internal class PayPhoneTableLabel(private val table: RestaurantTable) {
    @Composable
    operator fun invoke(scope: RowScope): kotlin.Unit {
        Text(text = "Mesa ${table.number} · ${money(table.amount)}")
        return Unit
    }
}
