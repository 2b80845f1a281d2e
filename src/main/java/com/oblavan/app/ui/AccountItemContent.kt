/*
 * Renders a lazy-list row for a restaurant account. The row's index picks the account from the
 * captured list. A tap writes that account into a MutableState shared by every row built from the
 * same instance, so the most recent tap sets the selection and any composable reading that state
 * recomposes.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblavan.app.model.RestaurantAccount

/**
 * One card per account; tapping it hands the account and the shared selected state to
 * SelectRestaurantAction.
 */
class AccountItemContent(
  private val items: List<RestaurantAccount>,
  private val selected: MutableState<RestaurantAccount?>,
) {
  /**
   * Looks the account up by position, so index must lie inside items or the lookup throws.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
      val account = items[index]
      // The click handler is remembered and only recreated when the account changes
      val onClick = remember(account) { SelectRestaurantAction(selected, account) }
      OutlinedCard(
          modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
          shape = RoundedCornerShape(18.dp),
      ) {
        Text(
            text = account.name,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(16.dp)
        )
        // The subtitle is one line that joins the restaurant code, the plan label and the license
        // status label with middle-dot separators.
        Text(
            text = "${account.restaurantCode} · ${account.license.plan.displayLabel()} · ${account.license.status.displayLabel()}",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
        )
      }
  }
}

/**
 * Holds one account and, when invoked, overwrites the shared selection with it, even if that
 * account is already selected.
 */
private class SelectRestaurantAction(private val selected: MutableState<RestaurantAccount?>, private val account: RestaurantAccount) : () -> Unit {
    override fun invoke() {
        selected.value = account
    }
}
