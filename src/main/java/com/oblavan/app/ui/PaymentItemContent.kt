package com.oblavan.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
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
import com.oblavan.app.model.SubscriptionPayment

/**
 * One card per subscription payment, with plan, status, amount, billing cycle, restaurant and paid
 * date.
 */
class PaymentItemContent(
  private val items: List<SubscriptionPayment>,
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
    // With no settled flag for the scope, ask the composer: 4 means changed, 2 means unchanged.
    if ((`$changed` and 6) == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(it)) 4 else 2)
    }
    // The same for the index: 32 means changed, 16 means unchanged.
    if ((`$changed` and 48) == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
    }
    // Skipped only when the masked flags equal 146, which any changed result prevents.
    if (`$composer`.shouldExecute(`$changed` and 147 != 146, `$changed` and 1)) {
      if (isTraceInProgress()) traceEventStart(
          802480018, `$changed`, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
      )
      // Throws if index is past the end of items.
      val payment = items[index]
      `$composer`.startReplaceGroup(-1953687372)
      // The card lays its children out in a column, so the texts after the Row stack below it.
      OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = CenterVertically
        ) {
          // Weight 1 lets the plan name take the spare width, keeping the status at the right
          // edge.
          Text(
              text = payment.planName,
              fontWeight = FontWeight.Bold,
              modifier = Modifier.weight(1.0f)
          )
          Text(
              text = displayLabel(payment.status),
              color = MaterialTheme.colorScheme.primary,
              fontWeight = FontWeight.Bold
          )
        }
        // The amount is held in cents, and formatMoney also gets the currency code.
        Text(text = formatMoney(payment.amountCents, payment.currencyCode), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text(
            text = "Billing: ${payment.billingCycle.displayLabel()}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = "Restaurant: ${payment.restaurantId}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = "Paid date: ${formatDate(payment.paidOn)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
      // Closes the group opened before the card; keep the two calls paired.
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) traceEventEnd()
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
