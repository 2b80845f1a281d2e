package com.oblavan.app.data

import android.content.Context
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliverySaleRecord
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.model.WhatsAppFulfillmentType
import com.oblavan.app.model.paymentEntries
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository(
    context: Context,
) {
    private val local = LocalStore(context)

    private val _tables = MutableStateFlow<List<RestaurantTable>>(emptyList())
    private val _orders = MutableStateFlow<List<RestaurantOrder>>(emptyList())
    private val _expenses = MutableStateFlow<List<BusinessExpense>>(emptyList())
    private val _deliveries = MutableStateFlow<List<DeliveryAssignment>>(emptyList())
    private val _cashRegister = MutableStateFlow(CashRegisterState())
    private val _closures = MutableStateFlow<List<DailyClosure>>(emptyList())

    private var restaurantId: String = "demo-restaurant"

    suspend fun closeCash(profile: UserProfile): DailyClosure {
        // Each check throws before anything is changed or written.
        require(profile.role == UserRole.ADMIN) { "Solo Administrador puede cerrar Caja" }
        val cash = _cashRegister.value
        require(cash.isOpen) { "La Caja no está abierta" }
        require(_deliveries.value.none { it.status == DeliveryStatus.EN_ROUTE }) {
            "Finaliza el Delivery en recorrido antes de cerrar Caja"
        }
        require(_orders.value.none { it.salesChannel == SalesChannel.WHATSAPP_AI && it.status == OrderStatus.OPEN }) {
            "Finaliza o cancela los pedidos WhatsApp IA antes de cerrar Caja"
        }
        require(_tables.value.none { it.status == TableStatus.OCCUPIED }) {
            "Cobra o anula todas las mesas ocupadas antes de cerrar Caja"
        }
        val paidAtClosing = System.currentTimeMillis()
        // Open reservations survive the closure; every other order is cleared.
        val openDeliveryReservation = _orders.value.filter {
            it.salesChannel == SalesChannel.RESERVATION && it.status == OrderStatus.OPEN
        }
        val reservationIds = openDeliveryReservation.map { it.id }.toSet()
        val ordersBeforeClosing = _orders.value.filter { it.id !in reservationIds }
        // The lower bound of 1 excludes orders whose paidAt was never set.
        val paidSales = ordersBeforeClosing.filter { it.status == OrderStatus.PAID && it.paidAt in 1..paidAtClosing }
        val tablePaidSales = paidSales.filter { it.salesChannel == SalesChannel.TABLE }
        // Table sales are counted per payment entry inside this shift's window, deduplicated by
        // entry id, so each split payment counts once.
        val tableCashEntries = tablePaidSales
            .flatMap { order -> order.paymentEntries() }
            .filter { it.paidAt in cash.openedAt..paidAtClosing }
            .distinctBy { it.id }
        val counterPaidSales = paidSales.filter { it.salesChannel != SalesChannel.TABLE }
        val closedDeliveries = unaccountedDeliveries(cash.openedAt, paidAtClosing)
        // Expenses count only while unassigned to a closure, never accounted, and created with a
        // positive time no later than closing.
        val uncontrolledExpenses = _expenses.value.filter {
            it.cashClosureId.isBlank() && it.accountedAt <= 0L && it.createdAt in 1..paidAtClosing
        }
        val posDeliveredOrderIds = paidSales.map { it.id }.toSet()
        // WhatsApp orders fulfilled by delivery add their whole order total to deliveryFees.
        val uncontrolledDeliveryFees = paidSales.filter {
            it.salesChannel == SalesChannel.WHATSAPP_AI &&
                it.whatsappFulfillment == WhatsAppFulfillmentType.DELIVERY
        }
        // Deliveries tied to an order already paid here are skipped in the totals so the same sale
        // is not added twice.
        val standaloneClosedDeliveries = closedDeliveries.filter {
            it.orderId.isBlank() || it.orderId !in posDeliveredOrderIds
        }
        val closureDeliveries = closedDeliveries.map {
            DeliverySaleRecord(
                id = it.id,
                riderName = it.riderName,
                clientName = it.clientName,
                paymentMethod = it.paymentMethod,
                total = it.total,
                deliveredAt = it.deliveredAt,
            )
        }
        val pending = _tables.value.filter { it.status == TableStatus.OCCUPIED }.sumOf { it.amount }

        val closure = DailyClosure(
            id = "c-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(paidAtClosing))}",
            openedAt = cash.openedAt,
            closedAt = paidAtClosing,
            openingAmount = cash.openingAmount,
            cashSales = tableCashEntries.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total } +
                counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total } +
                standaloneClosedDeliveries.filter { it.paymentMethod == PaymentMethod.CASH }.sumOf { it.total },
            transferSales = tableCashEntries.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
                counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total } +
                standaloneClosedDeliveries.filter { it.paymentMethod == PaymentMethod.TRANSFER }.sumOf { it.total },
            cardSales = tableCashEntries.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
                counterPaidSales.filter { it.salesChannel != SalesChannel.PEDIDOS_YA && it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total } +
                standaloneClosedDeliveries.filter { it.paymentMethod == PaymentMethod.CARD }.sumOf { it.total },
            pendingReservations = pending,
            servicesCount = counterPaidSales.size + tableCashEntries.size + standaloneClosedDeliveries.size,
            closedBy = profile.uid,
            closedByName = profile.displayName,
            orders = ordersBeforeClosing.sortedBy { it.paidAt },
            deliveryFees = standaloneClosedDeliveries.sumOf { it.total } +
                uncontrolledDeliveryFees.sumOf { it.total },
            deliveryCount = standaloneClosedDeliveries.size + uncontrolledDeliveryFees.size,
            deliveries = closureDeliveries,
            pedidosYaSales = paidSales.filter { it.salesChannel == SalesChannel.PEDIDOS_YA }.sumOf { it.total },
            pedidosYaCount = paidSales.count { it.salesChannel == SalesChannel.PEDIDOS_YA },
            expenses = uncontrolledExpenses.sortedBy { it.createdAt },
        )
        // Every table returns to FREE with its client, opener, order and amount cleared.
        val resetTables = _tables.value.map {
            it.copy(
                status = TableStatus.FREE,
                clientName = "",
                openedBy = "",
                orderId = "",
                amount = 0.0,
            )
        }
        val resetCash = CashRegisterState()
        val accountedDeliveryIds = closedDeliveries.map { it.id }.toSet()
        // Accounted deliveries stay in the list, tagged with this closure id and time.
        val closedDeliveryRows = _deliveries.value.map {
            if (it.id in accountedDeliveryIds) it.copy(cashClosureId = closure.id, accountedAt = paidAtClosing) else it
        }
        val accountedExpenseIds = uncontrolledExpenses.map { it.id }.toSet()
        // Accounted expenses are dropped locally, matching their deletion remotely.
        val closedExpenseRows = _expenses.value.filter { it.id !in accountedExpenseIds }

        if (AppConfig.demoMode) {
            // distinctBy keeps the first entry, so a stored closure wins over a new one with the
            // same id.
            _closures.value = (local.loadClosures() + closure)
                .distinctBy { it.id }
                .sortedByDescending { it.closedAt }
            _orders.value = openDeliveryReservation
            _tables.value = resetTables
            _cashRegister.value = resetCash
            _deliveries.value = closedDeliveryRows
            _expenses.value = closedExpenseRows
            local.saveClosures(_closures.value)
            local.saveOrders(_orders.value)
            local.saveTables(_tables.value)
            local.saveCash(_cashRegister.value)
            local.saveDeliveries(_deliveries.value)
            local.saveExpenses(_expenses.value)
        } else {
            val db = FirebaseFirestore.getInstance()
            val restaurant = TenantPaths.restaurant(db, restaurantId)
            // One batch, so the closure record, table resets, order and expense deletions,
            // delivery tagging and cash reset all commit together or not at all.
            db.batch().apply {
                set(restaurant.collection("dailyClosures").document(closure.id), closure.toMap())
                _tables.value.forEach {
                    // resetTables is built from this same list, so a match is always found.
                    val resetTable = resetTables.first { table -> table.id == it.id }
                    set(restaurant.collection("tables").document(it.id), resetTable.toMap())
                }
                ordersBeforeClosing.forEach { order ->
                    delete(restaurant.collection("orders").document(order.id))
                }
                closedDeliveries.forEach {
                    update(
                        restaurant.collection("deliveryAssignments").document(it.id),
                        mapOf(
                            "cashClosureId" to closure.id,
                            "accountedAt" to paidAtClosing,
                        ),
                    )
                }
                uncontrolledExpenses.forEach {
                    delete(restaurant.collection("expenses").document(it.id))
                }
                set(restaurant.collection("settings").document("cashRegister"), resetCash.toMap())
            }.commit().awaitResult()
            // Runs only after the commit succeeds; if it throws, in-memory state is left
            // untouched.
            publishClosureLocally(
                closure = closure,
                orders = openDeliveryReservation,
                tables = resetTables,
                cash = resetCash,
                deliveries = closedDeliveryRows,
                expenses = closedExpenseRows,
            )
        }
        return closure
    }

}
