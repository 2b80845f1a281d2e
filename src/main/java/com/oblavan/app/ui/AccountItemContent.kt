package com.oblavan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ExplicitGroupsComposable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblavan.app.model.RestaurantAccount

/**
 * One card per account; tapping it hands the account and the shared selected state to
 * SelectAccountAction.
 */
class AccountItemContent(
  private val items: List<RestaurantAccount>,
  private val selected: MutableState<*>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  @Composable
  @ExplicitGroupsComposable
  public override fun invoke(
    it: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    var `$changed` = `$changed`
    // When the caller has not settled whether the scope changed (bits 0), ask the composer: 4
    // means changed, 2 means unchanged.
    if ((`$changed` and 6) == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(it)) 4 else 2)
    }
    // The same check for the index, with 32 for changed and 16 for unchanged.
    if ((`$changed` and 48) == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
    }
    // A changed result (4 instead of 2, or 32 instead of 16) drops a bit that 146 needs, so the
    // body runs.
    if (`$composer`.shouldExecute(`$changed` and 147 != 146, `$changed` and 1)) {
      if (isTraceInProgress()) traceEventStart(
          802480018, `$changed`, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
      )
      // Throws if index is past the end of items, so the list count must match items.size.
      val account = items[index]
      `$composer`.startReplaceGroup(-2014067634)
      // The click handler is remembered and only recreated when the account changes
      val accountChanged = `$composer`.changed(account)
      var onClick = `$composer`.rememberedValue()
      // Composer.Empty means nothing is stored yet, as on the first composition.
      if (accountChanged || onClick == Composer.Empty) {
        onClick = SelectAccountAction(account, selected)
        `$composer`.updateRememberedValue(onClick)
      }
      // The stored value is untyped, so this cast holds only while the slot always holds a
      // no-argument callable.
      @Suppress("UNCHECKED_CAST")
      OutlinedCard(
          modifier = Modifier.fillMaxWidth().clickable(onClick = onClick as () -> Unit),
          shape = RoundedCornerShape(18.dp),
      ) {
        Text(
            text = account.restaurantId.toString(),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(16.dp)
        )
      }
      // Must close the group opened above on every path that opened it.
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) traceEventEnd()
    } else {
      // Skipped items keep the UI from their previous composition.
      `$composer`.skipToGroupEnd()
    }
  }
}
