package com.oblavan.app

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.BackendApi
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Members used below that are declared elsewhere in this class:
// val tables: StateFlow<List<RestaurantTable>>
// fun activePlan(): PlanDefinition
// private fun launchAction(block: suspend () -> String)
// private fun userFacingMessage(error: Throwable): String
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repo: RestaurantRepository = RestaurantRepository(application)

    private val _message = MutableStateFlow("")

    private val _menuAiBusy = MutableStateFlow(false)

    private val _menuAiDraft = MutableStateFlow<List<MenuProduct>>(emptyList())

    /** Lee 1 a 5 fotografías del menú y las convierte en un borrador editable de productos. */
    fun analyzeMenuImages(context: Context, images: List<Uri>) {
        // Calls made while an analysis is running are ignored; the flag is cleared in finally, so
        // a failed analysis also unlocks new attempts.
        if (_menuAiBusy.value) return
        viewModelScope.launch {
            _menuAiBusy.value = true
            try {
                // At most 5 photos go to the backend; with 7 selected, the last 2 are dropped and
                // the notice below reports it.
                val selected = images.take(5)
                require(selected.isNotEmpty()) { "Selecciona al menos una foto del menú" }
                val response = BackendApi.extractMenuFromImages(context, selected)
                val sourceProducts = response["products"] as? List<*> ?: emptyList<Any>()
                // Rows that are not maps are skipped, and products repeating a category and name
                // ignoring case keep only the first occurrence.
                val products = sourceProducts.mapNotNull { item ->
                    val map = item as? Map<*, *> ?: return@mapNotNull null
                    // Name is trimmed and capped at 120 characters before the length check, so
                    // whitespace alone never passes.
                    val name = map["name"]?.toString().orEmpty().trim().take(120)
                    // Numbers are taken as-is; text prices accept a comma as decimal separator
                    val price = (map["price"] as? Number)?.toDouble()
                        ?: map["price"]?.toString()?.replace(',', '.')?.toDoubleOrNull()
                    // A blank or missing category becomes "General".
                    val category = map["category"]?.toString().orEmpty().trim().take(80).ifBlank { "General" }
                    val description = map["description"]?.toString().orEmpty().trim().take(300)

                    // Names under 2 characters and missing, NaN, infinite or negative prices are
                    // rejected; a price of 0 is accepted.
                    if (name.length < 2 || price == null || !price.isFinite() || price < 0.0) {
                        null
                    } else {
                        MenuProduct(
                            category = category,
                            name = name,
                            description = description,
                            price = price,
                            available = true
                        )
                    }
                }.distinctBy { product ->
                    "${product.category.lowercase()}|${product.name.lowercase()}"
                }

                // When every row is rejected, this throws into the catch below, and the previous
                // draft is kept.
                require(products.isNotEmpty()) {
                    "No se encontraron productos y precios legibles. Intenta con otra foto"
                }

                _menuAiDraft.value = products
                if (images.size > 5) {
                    _message.value = "Se analizaron las primeras 5 fotos seleccionadas"
                }
            } catch (e: Throwable) {
                // Every failure, including the require checks, becomes a message instead of
                // propagating.
                _message.value = userFacingMessage(e)
            } finally {
                _menuAiBusy.value = false
            }
        }
    }

    fun discardMenuAiDraft() {
        _menuAiDraft.value = emptyList()
    }

    fun updateMenuAiDraft(index: Int, product: MenuProduct) {
        // An index outside the list leaves the draft unchanged.
        _menuAiDraft.update { products ->
            products.mapIndexed { current, old -> if (current == index) product else old }
        }
    }

    fun removeMenuAiDraft(index: Int) {
        // Removing shifts later items down, so their indexes decrease by one.
        _menuAiDraft.update { products -> products.filterIndexed { current, _ -> current != index } }
    }

    fun confirmMenuAiImport() = launchAction {
        val products = _menuAiDraft.value
        val inserted = repo.saveImportedProducts(products)
        // The draft is cleared only after the save returns; if saving throws, it stays for a
        // retry.
        _menuAiDraft.value = emptyList()
        "$inserted productos agregados al menú"
    }

    fun addTable(capacity: Int = 4) = launchAction {
        val plan = activePlan()
        // The Free plan cannot add tables at all, whatever its table limit is.
        require(plan.id != SubscriptionPlan.FREE) {
            "La versión Free permite operar únicamente la Mesa 1; agrega más con un plan mensual"
        }
        val max = plan.maxTables
        // With a limit of 10, a tenth table is allowed and an eleventh is refused.
        require(tables.value.size < max) { "Tu plan permite hasta $max mesas" }
        repo.addTable(capacity)
        "Mesa de $capacity puestos agregada"
    }

    fun deleteTable(table: RestaurantTable) = launchAction {
        require(activePlan().id != SubscriptionPlan.FREE) {
            "Administrar mesas está disponible en los planes mensuales"
        }
        repo.deleteTable(table)
        "Mesa eliminada"
    }

    fun submitOrder(
        table: RestaurantTable,
        waiter: UserProfile,
        lines: List<OrderLine>,
        note: String,
        target: PrinterTarget,
        onDone: (() -> Unit)? = null
    ) = launchAction {
        val order = repo.submitOrder(table, waiter, lines, note, target)
        // The callback runs only if the repository call did not throw.
        onDone?.invoke()
        "Pedido enviado a cocina: Mesa ${order.tableNumber}"
    }

    fun updateTableOrder(
        order: RestaurantOrder,
        lines: List<OrderLine>,
        note: String,
        target: PrinterTarget,
        onDone: (() -> Unit)? = null
    ) = launchAction {
        repo.updateTableOrder(order, lines, note, target)
        onDone?.invoke()
        "Pedido de la Mesa ${order.tableNumber} actualizado"
    }

    fun cancelTableOrder(order: RestaurantOrder, reason: String, onDone: (() -> Unit)? = null) = launchAction {
        val cancelled = repo.cancelTableOrder(order, reason)
        onDone?.invoke()
        "Pedido de la Mesa ${cancelled.tableNumber} anulado y mesa liberada. Administrador notificado."
    }

}
