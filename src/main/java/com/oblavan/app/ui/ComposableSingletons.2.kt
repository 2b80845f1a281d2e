package com.oblavan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Holds the cached composable lambdas that draw the text labels and button captions used on the screens.
object ComposableSingletons {
  /**
   * Each lambda is built once when this object initializes, so every use gets the same instance
   * and Compose can skip slots whose lambda has not changed.
   */
  object ScreensKt {
    private val deliveryLabel: @Composable () -> Unit = {
      Text("Delivery")
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so this fits only where
     * a RowScope lambda is expected.
     */
    private val saveButtonLabel: @Composable RowScope.() -> Unit = {
      Text("Guardar")
    }

    private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
      Text("Cancelar")
    }

    private val configurePrintersTitle: @Composable () -> Unit = {
      Text("Configurar impresoras")
    }

    private val searchBluetoothWifiLabel: @Composable RowScope.() -> Unit = {
      Text("Buscar Bluetooth y Wi‑Fi")
    }

    private val pairBluetoothLabel: @Composable RowScope.() -> Unit = {
      Text("Emparejar un nuevo equipo Bluetooth")
    }

    private val pairFromAppLabel: @Composable RowScope.() -> Unit = {
      Text("Emparejar desde la App")
    }

    /**
     * Two lines at most; longer captions are cut off instead of making the button taller.
     */
    private val useInKitchenLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "Usar en Cocina",
        maxLines = 2
      )
    }

    private val useInCashierLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "Usar en Caja",
        maxLines = 2
      )
    }

    /**
     * The error color is read from MaterialTheme at composition, not at caching, so it follows the
     * theme where it is shown.
     */
    private val closeSymbol: @Composable () -> Unit = {
      Text(
        text = "×",
        color = MaterialTheme.colorScheme.error
      )
    }

    private val nameLabel: @Composable () -> Unit = {
      Text(text = "Nombre")
    }

    private val portLabel: @Composable () -> Unit = {
      Text(text = "Puerto")
    }

    /**
     * The LazyItemScope receiver lets this serve directly as a lazy list item's content.
     */
    private val assignedTablesHeader: @Composable LazyItemScope.() -> Unit = {
      SectionTitle("Mis mesas asignadas")
    }

    private val noAssignedTablesText: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "No tienes mesas asignadas.",
        style = MaterialTheme.typography.bodySmall
      )
    }

    private val productsTitle: @Composable () -> Unit = {
      Text(text = "Productos")
    }

    private val suppliesTitle: @Composable () -> Unit = {
      Text(text = "Insumos")
    }

    private val changeProductLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Cambiar producto")
    }

    private val missingSupplyLabel: @Composable () -> Unit = {
      Text(text = "Insumo faltante")
    }
  }
}
