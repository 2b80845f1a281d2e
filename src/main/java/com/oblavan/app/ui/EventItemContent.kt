/*
 * Renders a lazy-list row for a platform activity event, read from the captured list by index. The
 * card stacks a header row, the title and detail texts, and a tinted panel. The panel holds a
 * fixed heading, the user role and the restaurant name. The formatDate and displayLabel helpers
 * turn raw values into text, and the event type is shown through FoodExpressiveChip.
 */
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
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblavan.app.model.PlatformActivityEvent

/**
 * One card per event: date and type, then title, detail and the restaurant with the user role.
 */
class EventItemContent(
  private val items: List<PlatformActivityEvent>,
) {
  /**
   * Receives only an index, so items[index] throws when the index is outside the list.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
      val event = items[index]
      OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(20.dp)) {
          Row(
              modifier = Modifier.fillMaxWidth(),
              verticalAlignment = CenterVertically
          ) {
            // Weight 1 lets the date take all the width left after the chip, so the chip sits at
            // the end of the row.
            Text(
                text = formatDate(event.createdAt),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1.0f)
            )
            FoodExpressiveChip(text = displayLabel(event.type), modifier = Modifier)
          }
          // Title and detail each add 8dp of top padding to separate them from the line above.
          Text(text = event.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
          Text(text = event.detail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
          // The restaurant panel has no condition, so it shows even when the restaurant name is
          // empty.
          Surface(
              modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
              shape = RoundedCornerShape(16.dp),
              color = MaterialTheme.colorScheme.surfaceVariant
          ) {
            Column(modifier = Modifier.padding(14.dp)) {
              // Fixed heading text. The role label appears beneath it, then the restaurant name
              // with 8dp of padding above.
              Text("Restaurante", fontWeight = FontWeight.Bold)
              Text(
                  text = displayLabel(event.userRole),
                  style = MaterialTheme.typography.bodySmall,
                  color = MaterialTheme.colorScheme.onSurfaceVariant
              )
              Text(text = event.restaurantName, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
            }
          }
        }
      }
  }
}
