package com.oblavan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.PlatformUserAccount
import com.oblavan.app.model.RestaurantAccount

/**
 * Renders one platform user card; the restaurant list is scanned linearly for every row.
 */
private class PlatformUserItem(private val items: List<PlatformUserAccount>, private val restaurants: List<RestaurantAccount>, private val vm: MainViewModel, private val resetTarget: MutableState<PlatformUserAccount?>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must be within items.
        val account = items[index]
        // Name of the restaurant the user belongs to, empty when it isn't listed
        val restaurant = restaurants.firstOrNull { it.restaurantId == account.restaurantId }
        // If several restaurants share the id, the first match supplies the name.
        val name = restaurant?.name.orEmpty()
        // The 18dp corner radius applies to every user card.
        OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
            PlatformUserCard(account, name, vm, resetTarget)
        }
    }
}
