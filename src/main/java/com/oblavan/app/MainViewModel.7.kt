package com.oblavan.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.BackendApi
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.WhatsAppOrderDraft
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────
// ViewModel
// ─────────────────────────────────────────────────────────────
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: RestaurantRepository

    private val _whatsappOrderDraft = MutableStateFlow(WhatsAppOrderDraft())

    private val _lastReceipt = MutableStateFlow<RestaurantOrder?>(null)

    fun createWhatsappScreenshotOrder(
        customerName: String,
        customerPhone: String,
        customerAddress: String,
        fulfillment: WhatsAppFulfillmentType,
        paymentMethod: PaymentMethod,
        lines: List<OrderLine>,
        notes: String,
        onDone: (() -> Unit)?
    ) {
        launchAction {
            // These checks throw before any backend call, so nothing is sent when they fail.
            if (!whatsappAiEnabled.value) throw IllegalArgumentException("WhatsApp IA está disponible únicamente en Premium")
            // A WhatsApp order needs at least one enabled Kitchen printer.
            if (printers.value.enabledFor(PrinterTarget.KITCHEN).isEmpty()) throw IllegalArgumentException("Habilita y configura una impresora de Cocina antes de confirmar el pedido")
            val result = BackendApi.callOperational(
                "createWhatsappScreenshotOrder",
                mapOf(
                    "requestId" to whatsappOrderDraft.value.requestId,
                    "customerName" to customerName,
                    "customerPhone" to customerPhone,
                    "customerAddress" to customerAddress,
                    "fulfillment" to fulfillment.name,
                    "paymentMethod" to paymentMethod.name,
                    "items" to lines.map { mapOf("productId" to it.productId, "quantity" to it.qty) },
                    "notes" to notes
                )
            )
            // Only reached when the backend call returns, so a failed attempt keeps the draft and
            // its requestId for the next try.
            _whatsappOrderDraft.value = WhatsAppOrderDraft()
            onDone?.invoke()
            // A missing or non-numeric sequence shows as #000; sequence 7 prints as "#007".
            val seq = (result["channelSequence"] as? Number)?.toInt() ?: 0
            // Only a Boolean true counts, so any other value reports Delivery as unassigned.
            val delivery = result["deliveryAssigned"] == true
            "Pedido WhatsApp IA #${seq.toString().padStart(3, '0')} creado" + if (fulfillment == WhatsAppFulfillmentType.DELIVERY && !delivery) ". Falta asignar Delivery disponible" else ""
        }
    }

    fun saveReservation(
        existing: RestaurantOrder?,
        customerName: String,
        lines: List<OrderLine>,
        notes: String,
        onDone: (() -> Unit)? = null
    ) {
        launchAction {
            if (!whatsappAiEnabled.value) throw IllegalArgumentException("Reservaciones está disponible únicamente en Premium")
            val action = if (existing == null) "createReservation" else "updateReservation"
            val payload = buildMap<String, Any?> {
                // Only updates send orderId; its absence means a new reservation.
                existing?.let { put("orderId", it.id) }
                put("customerName", customerName)
                put("items", lines.map { mapOf("productId" to it.productId, "quantity" to it.qty) })
                put("notes", notes)
            }
            val result = BackendApi.callOperational(action, payload)
            // Each field prefers the backend result, then the existing reservation, then a local
            // default. A new reservation whose result has no id keeps an empty id.
            val saved = (existing ?: RestaurantOrder()).copy(
                id = result["id"]?.toString().orEmpty().ifBlank { existing?.id.orEmpty() },
                channelCode = "RESERVATION",
                waiterUid = session.value?.uid.orEmpty(),
                waiterName = existing?.waiterName.orEmpty().ifBlank { session.value?.displayName.orEmpty() },
                items = lines,
                notes = notes,
                subtotal = lines.sumOf { it.subtotal },
                status = OrderStatus.OPEN,
                createdAt = (result["createdAt"] as? Number)?.toLong() ?: existing?.createdAt ?: System.currentTimeMillis(),
                customerName = customerName,
                channel = SalesChannel.RESERVATION,
                channelSequence = (result["channelSequence"] as? Number)?.toInt() ?: existing?.channelSequence ?: 0,
                dailySequence = (result["dailySequence"] as? Number)?.toInt() ?: existing?.dailySequence ?: 0
            )
            onDone?.invoke()
            // Printing runs in its own coroutine, so the saved message returns without waiting and
            // a print failure does not undo the save.
            viewModelScope.launch { sendReservationPrints(saved) }
            "Reservación #${saved.channelSequence.toString().padStart(3, '0')} guardada. Enviando impresión a Cocina y Caja"
        }
    }

    fun completeReservation(
        order: RestaurantOrder,
        method: PaymentMethod,
        amountReceived: Double,
        onDone: (() -> Unit)? = null
    ) {
        launchAction {
            if (!whatsappAiEnabled.value) throw IllegalArgumentException("Reservaciones está disponible únicamente en Premium")
            val result = BackendApi.callOperational(
                "completeReservation",
                mapOf("orderId" to order.id, "paymentMethod" to method.name, "amountReceived" to amountReceived)
            )
            // The same timestamp is used for both paidAt and closedAt.
            val paidAt = (result["paidAt"] as? Number)?.toLong() ?: System.currentTimeMillis()
            val paid = order.copy(
                status = OrderStatus.PAID,
                paymentMethod = method,
                paidAt = paidAt,
                amountReceived = amountReceived,
                changeDue = (result["changeDue"] as? Number)?.toDouble() ?: (amountReceived - order.total).coerceAtLeast(0.0),
                closedAt = paidAt
            )
            repo.publishOperationalOrder(paid)
            _lastReceipt.value = paid
            onDone?.invoke()
            // The payment is already recorded here, so a plan or printer problem only changes the
            // message.
            if (!activePlan().printingEnabled) return@launchAction "Reservación cobrada. La impresión del recibo requiere un plan habilitado."
            val destination = receiptPrinterDestination() ?: return@launchAction "Reservación cobrada. Selecciona y habilita una impresora de Caja o Cocina para imprimir el recibo."
            // Printers and profile are read now and passed to the print job.
            val currentPrinters = printers.value
            val profile = restaurantProfile.value
            viewModelScope.launch { sendReceiptPrint(paid, profile, currentPrinters, destination) }
            "Reservación cobrada y registrada como Venta reservación. Imprimiendo recibo en ${destination.second}."
        }
    }

}
