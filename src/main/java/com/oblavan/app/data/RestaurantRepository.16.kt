package com.oblavan.app.data

import com.oblavan.app.model.BestSellingProductsReport
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderCreatorSalesRow
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.ProductSalesRow
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.paymentEntries
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository(
    private val local: LocalStore,
    restaurantId: String = AppConfig.restaurantId
) {
    /**
     * A blank id falls back to the configured restaurant.
     */
    private var restaurantId = restaurantId.ifBlank { AppConfig.restaurantId }

    private val _orders = MutableStateFlow<List<RestaurantOrder>>(emptyList())

    private val _deliveries = MutableStateFlow<List<DeliveryAssignment>>(emptyList())

    private val _closures = MutableStateFlow<List<DailyClosure>>(emptyList())

    fun bestSellingProducts(from: Long, to: Long): BestSellingProductsReport {
        data class PaidSlice(
            val id: String,
            val creator: String,
            val items: List<OrderLine>,
            val total: Double
        )

        data class SoldLine(
            val productId: String,
            val productName: String,
            val quantity: Int,
            val unitPrice: Double,
            val orderId: String,
            val creator: String
        )

        // Quién registró la venta: el mesero o, si no hay, el canal de origen.
        fun creator(order: RestaurantOrder): String = order.waiterName.ifBlank {
            when (order.salesChannel) {
                SalesChannel.PEDIDOS_YA -> "Pedidos Ya"
                SalesChannel.DELIVERY -> "Delivery"
                SalesChannel.WHATSAPP_AI -> "Pedido WhatsApp IA"
                SalesChannel.RESERVATION -> "Reservación"
                else -> "Administrador"
            }
        }

        // A closure's copy of an order wins over the live one with the same id, because distinctBy
        // keeps the first occurrence.
        val orders = (_closures.value.flatMap { it.orders } + _orders.value).distinctBy { it.id }
        // Both ends of the range are inclusive; the same from..to bounds apply to payments and
        // deliveries.
        val paidActiveOrders = orders.filter { it.status == OrderStatus.PAID && it.paidAt in from..to }
        val paidOrderIds = paidActiveOrders.map { it.id }.toSet()
        // Repartos entregados en el periodo que no corresponden a un pedido ya cobrado.
        val deliveries = _deliveries.value.filter {
            // A delivery linked to an order already paid in the period is skipped so its items are
            // not counted twice. A blank orderId always passes.
            it.status == DeliveryStatus.DELIVERED &&
                it.deliveredAt in from..to &&
                (it.orderId.isBlank() || it.orderId !in paidOrderIds)
        }
        // Las mesas cuentan cada pago del periodo; los demás canales, el pedido cobrado completo.
        val slices = buildList<PaidSlice> {
            // Table orders are read per payment entry whatever their status, so a table with only
            // some payments made still adds the ones inside the range.
            orders.filter { it.salesChannel == SalesChannel.TABLE }.forEach { order ->
                order.paymentEntries()
                    .filter { it.paidAt in from..to }
                    .forEach { payment -> add(PaidSlice(payment.id, creator(order), payment.items, payment.total)) }
            }
            paidActiveOrders.filter { it.salesChannel != SalesChannel.TABLE }.forEach { order ->
                add(PaidSlice(order.id, creator(order), order.items, order.total))
            }
        }.distinctBy { it.id }
        val lines = buildList<SoldLine> {
            slices.forEach { slice ->
                slice.items.forEach { item ->
                    add(
                        SoldLine(
                            productId = item.productId,
                            productName = item.name,
                            quantity = item.qty,
                            unitPrice = item.unitPrice,
                            orderId = slice.id,
                            creator = slice.creator
                        )
                    )
                }
            }
            deliveries.forEach { delivery ->
                val rider = delivery.riderName.ifBlank { "Delivery" }
                delivery.items.forEach { item ->
                    add(
                        SoldLine(
                            productId = item.productId,
                            productName = item.name,
                            quantity = item.qty,
                            unitPrice = item.unitPrice,
                            orderId = delivery.id,
                            creator = rider
                        )
                    )
                }
            }
        }.filter { it.quantity > 0 && it.productName.isNotBlank() }
        // Lines without a productId are grouped by trimmed, lowercased name, so "Soda " and "soda"
        // form one row.
        val products = lines.groupBy { line ->
            line.productId.ifBlank { line.productName.trim().lowercase(Locale.getDefault()) }
        }.map { (key, group) ->
            ProductSalesRow(
                productId = key,
                productName = group.first().productName,
                quantity = group.sumOf { it.quantity },
                ordersCount = group.map { it.orderId }.distinct().size,
                revenue = group.sumOf { it.quantity * it.unitPrice },
                creators = group.map { it.creator }.filter { it.isNotBlank() }.distinct().sorted()
            )
        }.sortedWith(compareByDescending<ProductSalesRow> { it.quantity }
            .thenByDescending { it.revenue })
        // Creator totals come from slices only, so deliveries and their riders never appear here.
        val creators = slices.groupBy { it.creator }
            .map { (creator, group) ->
                OrderCreatorSalesRow(
                    creator = creator,
                    ordersCount = group.size,
                    quantity = group.sumOf { slice -> slice.items.sumOf { it.qty } },
                    revenue = group.sumOf { it.total }
                )
            }.sortedWith(compareByDescending<OrderCreatorSalesRow> { it.revenue }
            .thenByDescending { it.quantity })
        return BestSellingProductsReport(from, to, products, creators)
    }

    /**
     * Delivered in range and not yet tied to an accounting time or a cash closure.
     */
    private fun unaccountedDeliveries(from: Long, to: Long): List<DeliveryAssignment> = _deliveries.value.filter {
        it.status == DeliveryStatus.DELIVERED &&
            it.deliveredAt in from..to &&
            it.accountedAt <= 0L &&
            it.cashClosureId.isBlank()
    }

    private fun tenantCollection(name: String): CollectionReference = TenantPaths.collection(FirebaseFirestore.getInstance(), restaurantId, name)

    private suspend fun nextDailyOrderSequence(now: Long): Int {
        // The key uses Locale.US for ASCII digits and the device time zone to decide the day.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        if (AppConfig.demoMode) {
            // Taking the larger of the two sequences keeps the new number above any already used
            // today.
            val currentMax = (_orders.value + local.loadClosures().flatMap { it.orders })
                .filter { SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(it.createdAt)) == day }
                .maxOfOrNull { maxOf(it.dailySequence, it.channelSequence) }
                ?: 0
            return currentMax + 1
        }
        val counterRef = TenantPaths.restaurant(FirebaseFirestore.getInstance(), restaurantId)
            .collection("dailyCounters")
            .document(day)
        return awaitResult(
            // Contador diario compartido: el número es único del día, no por canal.
            FirebaseFirestore.getInstance().runTransaction { tx ->
                val current = tx.get(counterRef).getLong("lastOrder") ?: 0L
                val next = (current + 1L).toInt()
                // Merge keeps any other fields already on the counter document.
                tx.set(counterRef, mapOf("lastOrder" to next, "updatedAt" to now, "day" to day), SetOptions.merge())
                next
            }
        )
    }

    private fun menuFrom(d: DocumentSnapshot) = MenuProduct(
        id = d.id, category = d.s("category"), name = d.s("name"),
        description = d.s("description"), price = d.n("price"),
        stock = d.l("stock").toInt(), active = d.b("active", true), imageUrl = d.s("imageUrl")
    )

    private fun tableFrom(d: DocumentSnapshot) = RestaurantTable(
        id = d.id, number = d.l("number").toInt(),
        status = d.s("status").let { status -> runCatching { TableStatus.valueOf(status) }.getOrDefault(TableStatus.FREE) },
        waiterUid = d.s("waiterUid"), waiterName = d.s("waiterName"),
        openOrderId = d.s("openOrderId"), amount = d.n("amount"),
        capacity = d.l("capacity").toInt().takeIf { it > 0 } ?: 4
    )

}
