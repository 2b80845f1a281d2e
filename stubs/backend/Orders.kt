// Part of the commercial backend's replacement (see BackendServer.kt): reservations, WhatsApp orders
// and settings, menu photos and menu from photos. Two parts stand on services that cannot be had here.
// Meta's WhatsApp Business servers: the settings are kept and answered with the month's order count,
// the number stays NOT_CONNECTED and the onboarding with Meta refuses. The AI model that reads a menu:
// extractMenu reads each photo's text with tesseract instead (tesseractText, beside the OCR shadow) and
// answers the lines that carry a price.
package backend

import android.util.Base64
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.UserRole
import com.oblavan.app.robolectric.tesseractText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Answers the backend calls for reservations, WhatsApp orders, WhatsApp settings and menu photos,
 * and gives null for any other action. Each handled call first passes a role check and a plan
 * flag, whatsappAiEnabled for the reservation and WhatsApp actions and menuEditingEnabled for the
 * menu ones, before the action runs. Orders live in the restaurant's orders collection: create
 * prices the sent items from the menu through lines and numbers the order inside a transaction on
 * that day's dailyCounters document, while openOrder loads an existing order and refuses it unless
 * it is OPEN and of the expected sales channel. The WhatsApp settings document is merged on save
 * and read back through configuration, which lays defaults under the saved fields and fixed
 * connection fields over them, reporting zero orders when the stored month is not the current one.
 */
object Orders {
    fun answer(call: Call): Map<String, Any?>? {
        when (call.action) {
            "createReservation", "updateReservation", "completeReservation", "cancelReservation" ->
                premium(call, "Reservaciones", UserRole.ADMIN, UserRole.STAFF)
            "createWhatsappScreenshotOrder", "claimWhatsappPrint", "completeWhatsappPrint", "retryWhatsappPrint", "completeWhatsappPickupOrder",
            "assignWhatsappDelivery", "markWhatsappDeliveryReady", "cancelWhatsappOrder" -> premium(call, "WhatsApp IA", UserRole.ADMIN, UserRole.STAFF)
            "updateWhatsappDeliveryStatus" -> premium(call, "WhatsApp IA", UserRole.DELIVERY)
            "getWhatsappConfiguration", "saveWhatsappConfiguration", "disconnectWhatsapp", "createWhatsappOnboardingSession" ->
                premium(call, "WhatsApp IA", UserRole.ADMIN)
            "uploadProductPhoto", "extractMenu" -> {
                call.requireRole(UserRole.ADMIN)
                require(call.plan()["menuEditingEnabled"] == true) { "La edición del menú no está disponible en tu plan" }
            }
            else -> return null
        }
        val now = now()
        return when (call.action) {
            "createReservation" -> create(call, SalesChannel.RESERVATION, newId(), mapOf("customerName" to call.text("customerName"), "notes" to call.text("notes")))
            "updateReservation" -> {
                val (ref, order) = openOrder(call, SalesChannel.RESERVATION)
                ref.update(lines(call) + mapOf("customerName" to call.text("customerName"), "notes" to call.text("notes"), "lastAction" to "MODIFIED") + changedBy(call, now))
                order.filterKeys { it in listOf("createdAt", "channelSequence", "dailySequence") } + ("id" to call.text("orderId"))
            }
            "completeReservation" -> {
                val (ref, order) = openOrder(call, SalesChannel.RESERVATION)
                val received = call.number("amountReceived")
                val paid = mapOf(
                    "status" to "PAID", "paymentMethod" to call.text("paymentMethod"), "paidAt" to now, "completedAt" to now,
                    "amountReceived" to received, "changeDue" to maxOf(0.0, received - (order["total"] as Number).toDouble()), "lastAction" to "PAID"
                )
                ref.update(paid + changedBy(call, now))
                paid
            }
            "cancelReservation", "cancelWhatsappOrder" -> {
                val whatsapp = call.action == "cancelWhatsappOrder"
                val (ref, order) = openOrder(call, if (whatsapp) SalesChannel.WHATSAPP_AI else SalesChannel.RESERVATION)
                ref.update(changedBy(call, now) + mapOf(
                    "status" to "CANCELLED", "cancelledAt" to now, "cancelledByUid" to call.uid, "cancelledByName" to call.user["displayName"], "lastAction" to "CANCELLED"
                ) + if (whatsapp) mapOf("whatsappStatus" to "CANCELLED") else emptyMap())
                order["deliveryAssignmentId"]?.toString()?.takeIf { it.isNotBlank() }?.let {
                    call.restaurant.collection("deliveryAssignments").document(it).update(mapOf("status" to "CANCELLED"))
                }
                emptyMap()
            }
            "createWhatsappScreenshotOrder" -> {
                // The draft's requestId names the order, so a retried request finds the order it made.
                val id = call.text("requestId")
                if (!orders(call).document(id).get().result.exists()) {
                    val delivery = call.text("fulfillment") == "DELIVERY"
                    create(call, SalesChannel.WHATSAPP_AI, id, listOf("customerName", "customerPhone", "customerAddress", "notes").associateWith { call.text(it) } + mapOf(
                        "whatsappFulfillment" to call.text("fulfillment"), "whatsappStatus" to "CONFIRMED", "requestedPaymentMethod" to call.text("paymentMethod"),
                        "externalReference" to id, "printStatus" to "PENDING", "printClaimExpiresAt" to 0, "printedAt" to 0
                    ))
                    val settings = configuration(call)
                    saveSettings(call, mapOf("usageMonth" to settings["usageMonth"], "monthlyOrderCount" to (settings["monthlyOrderCount"] as Number).toLong() + 1))
                    if (delivery && settings["autoAssignDelivery"] == true && riders(call).isNotEmpty()) assign(call, id)
                }
                val order = orders(call).document(id).get().result
                mapOf("id" to id, "channelSequence" to order.get("channelSequence"), "dailySequence" to order.get("dailySequence"),
                    "deliveryAssigned" to !order.getString("deliveryAssignmentId").isNullOrBlank())
            }
            "claimWhatsappPrint" -> {
                // Requests are answered one at a time, so one device alone finds the order free to print.
                val ref = orders(call).document(call.text("orderId"))
                val order = ref.get().result.data.orEmpty()
                val claimed = order["status"] == "OPEN" && (order["printStatus"] == "PENDING" || order["printStatus"] == "PRINTING" && (order["printClaimExpiresAt"] as Number).toLong() <= now)
                if (claimed) ref.update(mapOf("printStatus" to "PRINTING", "printClaimExpiresAt" to now + 60_000, "printDeviceId" to call.text("deviceId")))
                mapOf("claimed" to claimed)
            }
            "completeWhatsappPrint" -> {
                val ref = orders(call).document(call.text("orderId"))
                val order = ref.get().result.data.orEmpty()
                require(order["printDeviceId"] == call.text("deviceId")) { "Otro dispositivo está imprimiendo esta comanda" }
                // A failed print waits for "Reintentar impresión" instead of going back to the printers.
                ref.update(if (!call.flag("success")) mapOf("printStatus" to "FAILED", "printClaimExpiresAt" to 0) else mapOf("printStatus" to "PRINTED", "printedAt" to now) +
                    if (order["whatsappStatus"] == "CONFIRMED") mapOf("whatsappStatus" to "PREPARING") else emptyMap())
                emptyMap()
            }
            "retryWhatsappPrint" -> {
                openOrder(call, SalesChannel.WHATSAPP_AI).first.update(mapOf("printStatus" to "PENDING", "printClaimExpiresAt" to 0))
                emptyMap()
            }
            "completeWhatsappPickupOrder" -> {
                val (ref, order) = openOrder(call, SalesChannel.WHATSAPP_AI)
                ref.update(paid(order, now) + changedBy(call, now))
                emptyMap()
            }
            "assignWhatsappDelivery" -> {
                openOrder(call, SalesChannel.WHATSAPP_AI)
                require(riders(call).isNotEmpty()) { "No hay Delivery disponible" }
                mapOf("riderName" to assign(call, call.text("orderId")))
            }
            "markWhatsappDeliveryReady" -> {
                openOrder(call, SalesChannel.WHATSAPP_AI).first.update(mapOf("readyAt" to now, "whatsappStatus" to "READY_FOR_DELIVERY") + changedBy(call, now))
                emptyMap()
            }
            "updateWhatsappDeliveryStatus" -> {
                val ref = call.restaurant.collection("deliveryAssignments").document(call.text("deliveryId"))
                val assignment = ref.get().result
                require(assignment.getString("assignedUid") == call.uid) { "Solo el Delivery asignado puede actualizar este pedido" }
                val status = call.text("status")
                require(status == "EN_ROUTE" || status == "DELIVERED") { "Cambio de estado Delivery no permitido" }
                // A delivered order is paid as the customer asked, so the cash closure counts it.
                if (status == "DELIVERED") {
                    val (order, data) = openOrder(call, SalesChannel.WHATSAPP_AI, assignment.getString("orderId").orEmpty())
                    order.update(paid(data, now) + changedBy(call, now))
                }
                ref.update(mapOf("status" to status, if (status == "EN_ROUTE") "startedAt" to now else "deliveredAt" to now))
                emptyMap()
            }
            "getWhatsappConfiguration", "disconnectWhatsapp" -> configuration(call)
            "saveWhatsappConfiguration" -> {
                saveSettings(call, listOf("aiEnabled", "pickupEnabled", "deliveryEnabled", "autoAssignDelivery").associateWith { call.flag(it) } +
                    ("businessInstructions" to call.text("businessInstructions")))
                configuration(call)
            }
            "createWhatsappOnboardingSession" -> throw IllegalStateException("La conexión con Meta no está disponible en este servidor")
            "uploadProductPhoto" -> {
                val path = "restaurants/${call.restaurantId}/menu/${call.text("productId")}-$now.webp"
                Accounts.images[path] = Base64.decode(call.text("contentBase64"), Base64.DEFAULT)
                mapOf("storagePath" to path, "url" to "https://storage.example/$path")
            }
            else -> mapOf("products" to (call.data["images"] as List<*>).flatMap { image ->
                menuProducts(tesseractText(Base64.decode((image as Map<*, *>)["contentBase64"].toString(), Base64.DEFAULT)))
            })
        }
    }

    private fun premium(call: Call, job: String, vararg roles: UserRole) {
        call.requireRole(*roles)
        require(call.plan()["whatsappAiEnabled"] == true) { "$job está disponible únicamente en Premium" }
    }

    private fun orders(call: Call) = call.restaurant.collection("orders")

    private fun openOrder(call: Call, channel: SalesChannel, id: String = call.text("orderId")): Pair<DocumentReference, Map<String, Any?>> {
        val ref = orders(call).document(id)
        val order = ref.get().result.data
        require(order != null && order["salesChannel"] == channel.name) { "Pedido no encontrado" }
        require(order["status"] == "OPEN") { "Este pedido ya fue cerrado" }
        return ref to order
    }

    /** The items sent, priced from the restaurant's menu, as the order stores them, with their total. */
    private fun lines(call: Call): Map<String, Any?> {
        val lines = (call.data["items"] as? List<*>).orEmpty().map { item ->
            val sent = item as Map<*, *>
            val product = call.restaurant.collection("menu").document(sent["productId"].toString()).get().result
            require(product.exists()) { "Un producto del pedido ya no está en el menú" }
            OrderLine(product.id, product.getString("name").orEmpty(), (sent["quantity"] as Number).toInt(), (product.get("price") as Number).toDouble())
        }
        require(lines.isNotEmpty()) { "Agrega al menos un producto" }
        return mapOf(
            "items" to lines.map { mapOf("productId" to it.productId, "name" to it.name, "qty" to it.qty, "unitPrice" to it.unitPrice, "changeLabel" to "", "changedQty" to 0) },
            "total" to lines.sumOf { it.subtotal }
        )
    }

    /** A new open order of the channel, numbered in the channel and in the day's shared counter. */
    private fun create(call: Call, channel: SalesChannel, id: String, fields: Map<String, Any?>): Map<String, Any?> {
        val items = lines(call)
        val now = now()
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        val counter = call.restaurant.collection("dailyCounters").document(day)
        val numbers = db.runTransaction { tx ->
            val current = tx.get(counter)
            val numbers = mapOf("channelSequence" to (current.getLong(channel.name) ?: 0L) + 1, "dailySequence" to (current.getLong("lastOrder") ?: 0L) + 1)
            tx.set(counter, mapOf(channel.name to numbers["channelSequence"], "lastOrder" to numbers["dailySequence"], "updatedAt" to now, "day" to day), SetOptions.merge())
            numbers
        }.result
        orders(call).document(id).set(items + fields + numbers + mapOf(
            "salesChannel" to channel.name, "status" to "OPEN", "paymentMethod" to "UNPAID", "waiterUid" to call.uid,
            "waiterName" to call.user["displayName"], "createdAt" to now, "lastAction" to "CREATED"
        ))
        return numbers + mapOf("id" to id, "createdAt" to now)
    }

    private fun changedBy(call: Call, now: Long) = mapOf("updatedAt" to now, "updatedByUid" to call.uid, "updatedByName" to call.user["displayName"])

    private fun paid(order: Map<String, Any?>, now: Long) = mapOf(
        "status" to "PAID", "paymentMethod" to order["requestedPaymentMethod"], "paidAt" to now, "completedAt" to now,
        "amountReceived" to order["total"], "changeDue" to 0.0, "whatsappStatus" to "COMPLETED", "lastAction" to "PAID"
    )

    private fun riders(call: Call) = call.restaurant.collection("users").whereEqualTo("role", UserRole.DELIVERY.name).get().result.documents
        .filter { it.getBoolean("active") != false }

    /** Gives the WhatsApp order to the first active Delivery; answers the rider's name. */
    private fun assign(call: Call, orderId: String): String {
        val rider = riders(call).first()
        val order = orders(call).document(orderId).get().result
        val id = newId()
        call.restaurant.collection("deliveryAssignments").document(id).set(mapOf(
            "orderId" to orderId, "assignedUid" to rider.id, "riderName" to rider.getString("displayName"), "clientName" to order.getString("customerName"),
            "clientPhone" to order.getString("customerPhone"), "address" to order.getString("customerAddress"), "items" to order.get("items"),
            "total" to order.get("total"), "paymentMethod" to order.getString("requestedPaymentMethod"), "status" to "ASSIGNED", "assignedAt" to now(),
            "startedAt" to 0, "deliveredAt" to 0, "salesChannel" to SalesChannel.WHATSAPP_AI.name
        ))
        orders(call).document(orderId).update(mapOf("deliveryAssignmentId" to id, "whatsappStatus" to "WAITING_RIDER"))
        return rider.getString("displayName").orEmpty()
    }

    private fun whatsappSettings(call: Call) = call.restaurant.collection("settings").document("whatsapp")

    private fun saveSettings(call: Call, fields: Map<String, Any?>) = whatsappSettings(call).set(whatsappSettings(call).get().result.data.orEmpty() + fields)

    /** The restaurant's WhatsApp settings as the app reads them: never connected, with this month's orders. */
    private fun configuration(call: Call): Map<String, Any?> {
        val saved = whatsappSettings(call).get().result.data.orEmpty()
        val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
        return mapOf("aiEnabled" to false, "businessInstructions" to "", "pickupEnabled" to true, "deliveryEnabled" to true, "autoAssignDelivery" to true) + saved + mapOf(
            "connectionStatus" to "NOT_CONNECTED", "displayPhoneNumber" to "", "verifiedName" to "", "connectedAt" to 0, "monthlyOrderLimit" to 1000,
            "usageMonth" to month, "monthlyOrderCount" to if (saved["usageMonth"] == month) saved["monthlyOrderCount"] else 0
        )
    }

    /** Products from a menu's text: each line ending in a price, under the last line without one. */
    private fun menuProducts(text: String): List<Map<String, Any?>> {
        var category = ""
        return text.lines().map { it.trim() }.filter { it.isNotBlank() }.mapNotNull { line ->
            val price = Regex("""(\d{1,4}[.,]\d{2})$""").find(line)
            if (price == null) category = line
            price?.let { mapOf("name" to line.take(it.range.first).trimEnd { c -> !c.isLetterOrDigit() }, "price" to it.value, "category" to category, "description" to "") }
        }
    }
}
