package com.oblavan.app.data

import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.SalesSummary
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.paymentEntries
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository {
    private val _tables = MutableStateFlow<List<RestaurantTable>>(emptyList())

    private val _orders = MutableStateFlow<List<RestaurantOrder>>(emptyList())

    private val _expenses = MutableStateFlow<List<BusinessExpense>>(emptyList())

    private val _closures = MutableStateFlow<List<DailyClosure>>(emptyList())

    /**
     * Summarises sales in the inclusive range from..to. With includeClosures, data archived in
     * daily closures is merged with the live lists.
     */
    fun salesSummary(from: Long, to: Long, includeClosures: Boolean): SalesSummary {
        val closureOrders = if (includeClosures) _closures.value.flatMap { it.orders } else emptyList()
        // Closure copies come first, so distinctBy keeps the archived version when an order exists
        // both live and in a closure.
        val allOrders = (closureOrders + _orders.value).distinctBy { it.id }
        val paid = allOrders.filter { it.status == OrderStatus.PAID && it.paidAt in from..to }
        // Counts payment entries rather than orders, so one table paid half in cash and half by
        // card adds one entry to each method. Order status is not checked here.
        val tableClosed = allOrders
            .filter { it.salesChannel == SalesChannel.TABLE }
            .flatMap { order -> order.paymentEntries().filter { it.paidAt in from..to } }
            .distinctBy { it.id }
        // Includes PedidosYa, WhatsApp and reservation orders. The voucher totals below drop
        // PedidosYa, which is reported only through pedidosYaTotal.
        val delivery = paid.filter { it.salesChannel != SalesChannel.TABLE }
        val pedidosYaOrders = paid.filter { it.salesChannel == SalesChannel.PEDIDOS_YA }
        val whatsAppOrders = paid.filter { it.salesChannel == SalesChannel.WHATSAPP_AI }
        val whatsAppDeliveryOrders = whatsAppOrders.filter { it.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY }
        val reservationOrders = paid.filter { it.salesChannel == SalesChannel.RESERVATION }
        val paidOrderIds = paid.map { it.id }.toSet()
        // Skip deliveries already counted through a paid order
        val legacyDelivery = unaccountedDeliveries(from, to).filter {
            // A delivery with a blank orderId cannot match a paid order, so it is always kept.
            it.orderId.isBlank() || it.orderId !in paidOrderIds
        }
        val deliveryClosures = if (includeClosures) {
            _closures.value.flatMap { it.deliveryRecords }.filter { it.deliveredAt in from..to && it.id !in paidOrderIds }.distinctBy { it.id }
        } else emptyList()
        // Only expenses not yet tied to a cash closure and never accounted count as active, so
        // nothing is counted twice alongside closedExpenses.
        val activeExpenses = _expenses.value.filter { it.createdAt in from..to && it.cashClosureId.isBlank() && it.accountedAt <= 0L }
        val closedExpenses = if (includeClosures) {
            _closures.value.flatMap { it.expenses }.filter { it.createdAt in from..to }.distinctBy { it.id }
        } else emptyList()
        val expenses = (activeExpenses + closedExpenses).distinctBy { it.id }

        // Excluding PedidosYa here means its takings never reach the cash, transfer or card
        // totals.
        val cashVoucher = tableClosed
            .filter { it.paymentMethod == PaymentMethod.CASH }
            .sumOf { it.total } +
            delivery.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CASH }
                .sumOf { it.total } +
            legacyDelivery.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total } +
            deliveryClosures.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total }

        val transfer = tableClosed.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
            delivery.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.TRANSFER }
                .sumOf { it.total } +
            legacyDelivery.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
            deliveryClosures.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total }

        val card = tableClosed.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
            delivery.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CARD }
                .sumOf { it.total } +
            legacyDelivery.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
            deliveryClosures.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total }

        val deliveryAmount = legacyDelivery.sumOf { it.total } + deliveryClosures.sumOf { it.total }
        // WhatsApp delivery orders are added only here and in pendingDeliveryCount, not to
        // deliveryAmount.
        val allDeliveryAmount = deliveryAmount + whatsAppDeliveryOrders.sumOf { it.total }

        return SalesSummary(
            from = from,
            to = to,
            cashVoucherAmount = cashVoucher,
            transferVoucherAmount = transfer,
            cardVoucherAmount = card,
            tableClosedVouchersTotal = tableClosed.sumOf { it.total },
            deliveryClosedTotal = allDeliveryAmount,
            tableOpenTotal = _tables.value.filter { it.status == TableStatus.OCCUPIED }.sumOf { it.amount },
            closedVouchersCount = delivery.size + tableClosed.size + legacyDelivery.size + deliveryClosures.size,
            pendingDeliveryCount = legacyDelivery.size + deliveryClosures.size + whatsAppDeliveryOrders.size,
            pedidosYaTotal = pedidosYaOrders.sumOf { it.total },
            pedidosYaOrdersCount = pedidosYaOrders.size,
            whatsAppSalesTotal = whatsAppOrders.sumOf { it.total },
            whatsAppOrdersCount = whatsAppOrders.size,
            whatsAppDeliveryTotal = whatsAppDeliveryOrders.sumOf { it.total },
            reservationSalesTotal = reservationOrders.sumOf { it.total },
            reservationOrdersCount = reservationOrders.size,
            expensesTotal = expenses.sumOf { it.total },
            expensesCount = expenses.size,
            expenses = expenses.sortedByDescending { it.createdAt }
        )
    }
}
