/*
 * Renders one row of the tables grid: the row at the given index becomes a full-width Row of
 * PremiumTableStation cells, each with weight 1 and 8 dp gaps. Clicking a cell writes the table
 * into selectedOccupied or selectedFree depending on its status, so whoever owns those states
 * decides what follows. Short rows are padded with spacers so each cell keeps a third of the
 * width.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.UserProfile

internal class TablesRowItemContent(
    private val rows: List<List<RestaurantTable>>,
    private val admin: Boolean,
    private val profile: UserProfile,
    private val freeMode: Boolean,
    private val vm: MainViewModel,
    private val selectedOccupied: MutableState<RestaurantTable?>,
    private val selectedFree: MutableState<RestaurantTable?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val rowTables = rows[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            rowTables.forEach { table ->
                val occupied = table.status == TableStatus.OCCUPIED

                // An occupied table with an assigned waiter can be managed by admins or by that waiter
                val canManage = occupied && table.waiterUid.isNotBlank() &&
                        (admin || table.waiterUid == profile.uid)

                // Keyed on occupied and table so a status change rebuilds the handler and routes
                // the click to the other selection state.
                val onClick = remember(occupied, table) {
                    {
                        if (occupied) {
                            selectedOccupied.value = table
                        } else {
                            selectedFree.value = table
                        }
                    }
                }

                // Deletion is offered only to admins outside freeMode and only for tables that are
                // not occupied; otherwise onDelete is null.
                val onDelete: (() -> Unit)? = if (admin && !freeMode && !occupied) {
                    remember(vm, table) { { vm.deleteTable(table) } }
                } else {
                    null
                }

                PremiumTableStation(
                    Modifier.weight(1f),
                    table,
                    canManage,
                    onClick,
                    onDelete
                )
            }

            val rowTableCount = rowTables.size
            // Pads to three slots: a row of 2 tables gets 1 spacer, a row of 3 gets none, and
            // repeat runs zero times for a negative count.
            repeat(3 - rowTableCount) { Spacer(modifier = Modifier.weight(1f)) }
        }
    }
}
