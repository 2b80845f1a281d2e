package com.oblavan.app.data

import android.util.Patterns
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class RestaurantRepository(
    private val local: LocalStore
) {
    private var current: UserProfile? = null
    private val _menu = MutableStateFlow(listOf<MenuProduct>())
    private val _orders = MutableStateFlow(listOf<RestaurantOrder>())
    private val _customers = MutableStateFlow(listOf<RestaurantCustomer>())
    private val _cashRegister = MutableStateFlow(CashRegisterState())
    private var restaurantId: String? = null

    /**
     * Only an ADMIN may save; with no signed-in profile the check fails too.
     */
    suspend fun saveCustomer(customer: RestaurantCustomer): RestaurantCustomer {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede gestionar clientes" }
        val names = customer.names.trim().replace(Regex("\\s+"), " ")
        // Keeps only letters and digits, uppercased, so " 0912-345.678 " becomes "0912345678"
        // before the length and duplicate checks.
        val taxId = customer.taxId.trim().filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)
        val phone = customer.phone.trim()
        val email = customer.email.trim().lowercase(Locale.ROOT)
        require(names.length in 3..100) { "Ingresa nombres válidos" }
        require(taxId.length in 5..20) { "Ingresa una cédula, RUC o pasaporte válido" }
        // Only digits are counted, so "+593 99 123 4567" counts 12, but the phone is stored as
        // typed, trimmed.
        require(phone.filter(Char::isDigit).length in 7..15) { "Ingresa un celular válido" }
        require(email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email).matches()) { "Ingresa un correo válido" }
        // Skips the customer's own id so an edit can keep its tax id; other customers are compared
        // by the normalized value.
        require(_customers.value.none { it.id != customer.id && it.taxId == taxId }) { "Ya existe un cliente con esa identificación" }
        val now = System.currentTimeMillis()
        val saved = customer.copy(
            id = customer.id.ifBlank { "cli-${UUID.randomUUID()}" },
            names = names,
            taxId = taxId,
            phone = phone,
            email = email,
            createdAt = if (customer.createdAt > 0) customer.createdAt else now,
            updatedAt = now
        )
        if (AppConfig.demoMode) {
            // Replaces any entry with the same id, then keeps the list sorted by name, ignoring
            // case.
            _customers.value = (_customers.value.filterNot { it.id == saved.id } + saved)
                .sortedBy { it.names.lowercase(Locale.ROOT) }
            local.saveCustomers(_customers.value)
        } else {
            tenantCollection("customers").document(saved.id).set(saved.toMap()).awaitResult()
        }
        return saved
    }

    suspend fun deleteCustomer(customer: RestaurantCustomer) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede gestionar clientes" }
        if (AppConfig.demoMode) {
            _customers.value = _customers.value.filterNot { it.id == customer.id }
            local.saveCustomers(_customers.value)
        } else {
            tenantCollection("customers").document(customer.id).delete().awaitResult()
        }
    }

    suspend fun createPedidosYaSale(lines: List<OrderLine>, customer: RestaurantCustomer?, notes: String): RestaurantOrder {
        val user = current
        require(user?.role == UserRole.ADMIN) { "Solo Administrador puede registrar Pedidos Ya" }
        require(_cashRegister.value.isOpen) { "Abre Caja antes de registrar ventas" }
        require(lines.isNotEmpty()) { "Agrega al menos un producto" }
        val total = lines.sumOf { it.subtotal }
        val now = System.currentTimeMillis()
        val dateVersion = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now))
        val sameDayPedidosYa = _orders.value.filter {
            it.salesChannel == SalesChannel.PEDIDOS_YA &&
                SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(it.createdAt)) == dateVersion
        }
        // Numbering restarts each day and counts only this channel: existing 1 and 3 give 4, and
        // none gives 1.
        val sequence = sameDayPedidosYa.maxOfOrNull { it.channelSequence }?.plus(1) ?: 1
        // The id joins the yyyyMMdd day, the sequence padded to two digits, and 5 random
        // characters.
        val order = RestaurantOrder(
            id = "py-$dateVersion-${sequence.toString().padStart(2, '0')}-${java.util.UUID.randomUUID().toString().take(5)}",
            "PEDIDOS_YA",
            waiterUid = current?.uid ?: "",
            waiterName = current?.displayName ?: "",
            lines = lines,
            notes = notes.trim(),
            total = total,
            status = OrderStatus.PAID,
            paymentMethod = PaymentMethod.PEDIDOS_YA,
            createdAt = now,
            paidAt = now,
            customerId = customer?.id ?: "",
            customerName = customer?.names?.takeIf { it.isNotBlank() } ?: "Consumidor Final",
            customerTaxId = customer?.taxId?.takeIf { it.isNotBlank() } ?: "9999999999999",
            customerAddress = customer?.address?.takeIf { it.isNotBlank() } ?: "000000",
            customerPhone = customer?.phone?.takeIf { it.isNotBlank() } ?: "000000",
            customerEmail = customer?.email.orEmpty(),
            amountReceived = total,
            change = 0.0,
            salesChannel = SalesChannel.PEDIDOS_YA,
            channelSequence = sequence,
            globalSequence = nextDailyOrderSequence(now)
        )
        if (AppConfig.demoMode) {
            _orders.value = _orders.value + order
            local.saveOrders(_orders.value); local.saveMenu(_menu.value)
        } else {
            val registerRef = TenantPaths.restaurant(FirebaseFirestore.getInstance(), restaurantId)
            FirebaseFirestore.getInstance().runBatch { batch ->
                batch.set(registerRef.collection("orders").document(order.id), order.toMap())
            }.awaitResult()
            // Added to the in-memory list only after the batch write succeeds.
            _orders.value = _orders.value + order
        }
        return order
    }

}
