package com.oblavan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ExplicitGroupsComposable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblavan.app.model.PlatformActivityEvent

/**
 * One card per event: date and status, then name, description and promotion.
 */
class EventItemContent(
  private val items: List<PlatformActivityEvent>,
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
    // With no settled flag for the scope (bits 0), ask the composer: 4 means changed, 2 means
    // unchanged.
    if ((`$changed` and 6) == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(it)) 4 else 2)
    }
    // The same for the index: 32 means changed, 16 means unchanged.
    if ((`$changed` and 48) == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
    }
    // The body is skipped only when the masked flags equal 146, which any changed result prevents.
    if (`$composer`.shouldExecute(`$changed` and 147 != 146, `$changed` and 1)) {
      if (isTraceInProgress()) traceEventStart(
          802480018, `$changed`, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
      )
      // Throws if index is past the end of items.
      val event = items[index]
      // Opened here and closed after the card; both calls must stay paired.
      `$composer`.startReplaceGroup(580165090)
      OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(20.dp)) {
          Row(
              modifier = Modifier.fillMaxWidth(),
              verticalAlignment = CenterVertically
          ) {
            // Weight 1 lets the date take the spare width so the status chip sits at the row's
            // end.
            Text(
                text = formatDate(event.startDateTime),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1.0f)
            )
            FoodExpressiveChip(text = displayLabel(event.status), modifier = Modifier)
          }
          Text(text = event.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
          Text(text = event.description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
          // The promotion panel has no condition, so it shows even when the promotion detail is
          // empty.
          Surface(
              modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
              shape = RoundedCornerShape(16.dp),
              color = MaterialTheme.colorScheme.surfaceVariant
          ) {
            Column(modifier = Modifier.padding(14.dp)) {
              Text("Promotion", fontWeight = FontWeight.Bold)
              Text(
                  text = displayLabel(event.promotionType),
                  style = MaterialTheme.typography.bodySmall,
                  color = MaterialTheme.colorScheme.onSurfaceVariant
              )
              Text(text = event.promotionDetail, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
            }
          }
        }
      }
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) traceEventEnd()
    } else {
      // A skipped item keeps what it drew last time.
      `$composer`.skipToGroupEnd()
    }
  }
}
