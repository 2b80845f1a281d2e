package com.oblavan.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Cached composable lambdas used by the screens: button labels, field labels and
// placeholders, hints and a close mark.
internal object ComposableSingletonsScreensKt {
  /**
   * Each lambda is created once, so every recomposition receives the same instance. Button content
   * slots take a RowScope receiver, so button labels use that type even though Text needs nothing
   * from it.
   */
  private val `cancelTextButtonLabel` : @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(text = "Cancelar")
  }

  private val `newTableLabel` : @Composable () -> Unit = @androidx.compose.runtime.Composable { Text("Nueva mesa") }

  /**
   * The error colour is read from MaterialTheme at composition, so the cached lambda still follows
   * the active theme.
   */
  private val `closeIcon` : @Composable () -> Unit = @androidx.compose.runtime.Composable {
          Box(contentAlignment = Alignment.Center) {
            Text(text = "×", color = MaterialTheme.colorScheme.error, fontSize = 17.sp, fontWeight = FontWeight.Bold)
         }
      }

  /**
   * Draws nothing, yet is non-null, so a slot given it still counts as filled.
   */
  private val `emptyContent` : @Composable () -> Unit = @androidx.compose.runtime.Composable { }

  private val `observationsLabel` : @Composable () -> Unit = @androidx.compose.runtime.Composable { Text("Observaciones") }

  private val `sendOrderLabel` : @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(text = "Enviar pedido")
  }

  private val `placeholder` : @Composable () -> Unit = @androidx.compose.runtime.Composable { }

  /**
   * Same text as cancelTextButtonLabel but kept as its own value, so either label can change
   * without touching the other.
   */
  private val `cancelEditTextButtonLabel` : @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(text = "Cancelar")
  }

  private val `addProductsHint` : @Composable () -> Unit = @androidx.compose.runtime.Composable {
          Text(text = "Puedes añadir productos, cambiar cantidades o quitar productos. Cocina recibirá una comanda actualizada y el Administrador será notificado.", modifier = Modifier.padding(11.dp), style = MaterialTheme.typography.bodySmall)
      }

  private val `editObservationsLabel` : @Composable () -> Unit = @androidx.compose.runtime.Composable { Text("Observaciones") }

  private val `saveChangesLabel` : @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(text = "Guardar cambios")
  }

  private val `confirmCancelLabel` : @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(text = "Sí, anular pedido")
  }

  private val `backLabel` : @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(text = "Volver")
  }

  private val `cancelReasonLabel` : @Composable () -> Unit = @androidx.compose.runtime.Composable { Text("Motivo de anulación") }

  private val `cancelReasonPlaceholder` : @Composable () -> Unit = @androidx.compose.runtime.Composable { Text("Ej. El cliente canceló el pedido") }
}
