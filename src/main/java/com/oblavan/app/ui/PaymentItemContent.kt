/*
 * Renders a lazy-list row for a subscription payment, picked from the captured list by index. A
 * header row sets the plan label against the status label. Below it the card lists the formatted
 * amount, provider, restaurant name and approval date, with money, formatDate and displayLabel
 * turning raw values into text.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.oblavan.app.model.SubscriptionPayment

/**
 * One card per subscription payment, with plan, status, amount, provider, restaurant and approval
 * date.
 */
class PaymentItemContent(
  private val items: List<SubscriptionPayment>,
) {
  /**
   * index must lie within items, or the list lookup throws.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
      val payment = items[index]
      OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = CenterVertically
        ) {
          // Weight 1 makes the plan label fill the spare width, pushing the status label to the
          // right edge.
          Text(
              text = payment.plan.displayLabel(),
              fontWeight = FontWeight.Bold,
              modifier = Modifier.weight(1.0f)
          )
          Text(
              text = displayLabel(payment.status),
              color = MaterialTheme.colorScheme.primary,
              fontWeight = FontWeight.Bold
          )
        }
        Text(text = money(payment.amount), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        // The provider, restaurant and date lines carry Spanish prefixes and use the muted
        // onSurfaceVariant colour below the amount.
        Text(
            text = "Proveedor: ${payment.provider.displayLabel()}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = "Restaurante: ${payment.restaurantName}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = "Fecha de pago: ${formatDate(payment.approvedAt)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
  }
}
