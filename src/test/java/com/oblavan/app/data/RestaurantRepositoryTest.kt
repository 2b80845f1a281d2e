/*
 * Exercises RestaurantRepository from the outside. Most tests run in demo mode against the seeded
 * LocalStore; the last runs in commercial mode against Firestore. Each test starts the repository
 * for a seeded user, then drives tables, orders, payments, the cash register, notes, account
 * requests, customers, deliveries and the restaurant profile. It checks the repository's state
 * flows and also what LocalStore or Firestore persisted. Calling start for a user comes first, and
 * the tests switch users by calling start again.
 */
package com.oblavan.app.data

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.DeliveryStatus
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RestaurantRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val local by lazy { LocalStore(context) }
    /**
     * Shares the context with local, so both read the same local data.
     */
    private val repo by lazy { RestaurantRepository(context) }
    /**
     * Two soups at 5.0 come to 10.0, and one juice at 3.0 comes to 3.0; the totals asserted below
     * are built from these.
     */
    private val soup = OrderLine("p1", "Sopa", 2, 5.0)
    private val juice = OrderLine("p2", "Jugo", 1, 3.0)

    /**
     * Reads the demo users seeded in LocalStore; the !! makes a missing username fail the test at
     * once.
     */
    private fun user(name: String) = local.findUser(name)!!
    /**
     * Reads the flow's current value on each call, so an assertion sees the table as it is after
     * the latest repository call; an unknown id throws.
     */
    private fun table(id: String) = repo.tables.value.first { it.id == id }

    @Before fun demoMode() {
        AppConfig.demoMode = true
    }

    @Test fun tablesAndOrdersFollowEachOther() = runBlocking {
        val admin = user("demo01")
        repo.start(admin)
        repo.addTable(6)
        val added = repo.tables.value.last()
        // The new table gets number 9, which follows from eight tables already being there; after
        // the delete, eight remain persisted.
        assertEquals(9, added.number)
        repo.deleteTable(added)
        assertEquals(8, local.loadTables().size)

        val order = repo.submitOrder(table("t1"), admin, listOf(soup), "sin sal")
        assertEquals(TableStatus.OCCUPIED, table("t1").status)
        assertEquals(order.id, table("t1").openOrderId)
        // Table amount follows the order total, 2 × 5.0 = 10.0.
        assertEquals(10.0, table("t1").amount, 0.001)

        // Soup goes from 2 to 3 and juice is new with 1, so the total is 3 × 5.0 + 1 × 3.0 = 18.0.
        // Each line is labelled with the quantity added relative to the order before.
        val modified = repo.updateTableOrder(order, listOf(soup.copy(qty = 3), juice), "")
        assertEquals(18.0, table("t1").amount, 0.001)
        assertEquals(listOf("Agregado", "Agregado"), modified.items.map { it.changeLabel })
        assertEquals(listOf(1, 1), modified.items.map { it.changedQty })

        // The reason is trimmed and inner runs of spaces collapse to one, as the next assertions
        // show.
        val cancelled = repo.cancelTableOrder(modified, "  cliente   se fue ")
        assertEquals(OrderStatus.CANCELLED, cancelled.status)
        assertEquals("cliente se fue", cancelled.cancellationReason)
        assertEquals(TableStatus.FREE, table("t1").status)
        assertEquals(0.0, table("t1").amount, 0.001)
    }

    @Test fun partialThenFullPaymentFreesTheTableOnlyAtTheEnd() = runBlocking {
        val admin = user("demo01")
        repo.start(admin)
        repo.openCash(20.0, admin)
        repo.submitOrder(table("t2"), admin, listOf(soup, juice), "")
        // Paying one soup (5.0) with 4.0 received is refused with this message, and the table
        // stays as it was.
        val short = runCatching { repo.markPaid(table("t2"), PaymentMethod.CASH, amountReceived = 4.0, selectedItems = listOf(soup.copy(qty = 1))) }
        assertEquals("El valor recibido no cubre este pago", short.exceptionOrNull()?.message)

        // 20.0 received for one soup at 5.0 leaves 15.0 change. One soup and the juice, 8.0,
        // remain, so the order stays open and the table stays occupied.
        val part = repo.markPaid(table("t2"), PaymentMethod.CASH, amountReceived = 20.0, selectedItems = listOf(soup.copy(qty = 1)))
        assertEquals(OrderStatus.OPEN, part.status)
        assertEquals(15.0, part.payments.single().changeDue, 0.001)
        assertEquals(TableStatus.OCCUPIED, table("t2").status)
        assertEquals(8.0, table("t2").amount, 0.001)

        val customer = RestaurantCustomer(id = "c1", names = "Ana Pérez", taxId = "0912345678")
        // Without selectedItems the remaining 8.0 is paid, giving two payments of 5.0 and 8.0, and
        // the customer's name is stored on the order.
        val paid = repo.markPaid(table("t2"), PaymentMethod.CARD, customer)
        assertEquals(OrderStatus.PAID, paid.status)
        assertEquals(listOf(5.0, 8.0), paid.payments.map { it.total })
        assertEquals("Ana Pérez", paid.customerName)
        assertEquals(TableStatus.FREE, table("t2").status)
        assertEquals("", table("t2").openOrderId)
    }

    @Test fun cashDayWithPedidosYaExpenseSummaryClosureAndBestSellers() = runBlocking {
        val admin = user("demo01")
        repo.start(admin)
        repo.openCash(100.0, admin)
        // Soup paid in cash adds 10.0. The PedidosYa sale is 4 × 3.0 = 12.0, and the expense is 2
        // × 1.5 = 3.0.
        repo.submitOrder(table("t1"), admin, listOf(soup), "")
        repo.markPaid(table("t1"), PaymentMethod.CASH, amountReceived = 10.0)
        repo.createPedidosYaSale(listOf(juice.copy(qty = 4)), null, "")
        repo.addExpense("Gas", 2, 1.5, "")

        val summary = repo.salesSummary(repo.cashRegister.value.openedAt, System.currentTimeMillis())
        assertEquals(10.0, summary.cash, 0.001)
        assertEquals(12.0, summary.pedidosYaSales, 0.001)
        assertEquals(3.0, summary.expenses, 0.001)
        assertEquals(1, summary.expenseRecords.size)

        val closure = repo.closeCash(admin)
        assertEquals(10.0, closure.cashSales, 0.001)
        assertEquals(12.0, closure.pedidosYaSales, 0.001)
        assertEquals(1, closure.pedidosYaOrders)
        // Expected cash is the opening 100.0 plus 10.0 cash sales minus 3.0 expenses, giving
        // 107.0; the PedidosYa 12.0 is not counted as cash.
        assertEquals(107.0, closure.expectedCash, 0.001)
        assertFalse(repo.cashRegister.value.isOpen)
        // Closing empties the live orders and expenses; the day survives only as the stored
        // closure.
        assertTrue(repo.orders.value.isEmpty() && repo.expenses.value.isEmpty())
        assertEquals(listOf(closure.id), local.loadClosures().map { it.id })

        // The third argument reads the archived closures, so collected is 10.0 cash plus 12.0
        // PedidosYa, which is 22.0.
        val archived = repo.salesSummary(closure.openedAt, System.currentTimeMillis(), true)
        assertEquals(22.0, archived.collected, 0.001)
        assertEquals(3.0, archived.expenses, 0.001)
        val best = repo.bestSellingProducts(closure.openedAt, System.currentTimeMillis())
        // Juice's 4 units rank ahead of soup's 2. The admin is credited with two orders, the table
        // order and the PedidosYa sale.
        assertEquals(listOf("Jugo", "Sopa"), best.products.map { it.productName })
        assertEquals(2, best.orderCreators.single { it.userName == "Administrador Demo" }.orderCount)
    }

    @Test fun notesRequestsUsersCustomersAndDelivery() = runBlocking {
        val admin = user("demo01")
        val staff = user("meserodemo01")
        // The note and request are sent as the staff user; the repository is then restarted as
        // admin to review them.
        repo.start(staff)
        repo.addNote(AdminNote(subject = "Arroz", sentByUid = staff.uid, sentByName = staff.displayName))
        repo.requestAccountChange(staff, "NAME", "Mesero Nuevo")

        repo.start(admin)
        repo.markNoteReviewed(repo.notes.value.single())
        assertTrue(local.loadNotes().single().reviewed)
        repo.reviewRequest(repo.requests.value.single(), true)
        assertEquals("APPROVED", local.loadRequests().single().status)
        assertEquals("Mesero Nuevo", local.findUser("meserodemo01")!!.displayName)

        // The username is trimmed and lowercased, so the user is found and verified as "cocina01".
        repo.createUser(" Cocina01 ", "Cocina", UserRole.STAFF, "4321")
        assertTrue(local.verifyPin("cocina01", "4321"))
        repo.setUserEnabled(local.findUser("cocina01")!!, false)
        assertFalse(local.findUser("cocina01")!!.active)

        repo.saveCustomer(RestaurantCustomer(names = " Luis  Mora ", taxId = "09-1234.5678", phone = "0991234567"))
        // Dashes and dots are stripped from the tax id before saving.
        assertEquals("0912345678", repo.customers.value.single().taxId)

        repo.openCash(0.0, admin)
        repo.assignDelivery(DeliveryAssignment(assignedUid = "delivery-demo", riderName = "Delivery Demo", clientName = "Luis", items = listOf(soup), total = 10.0))
        assertEquals(listOf(soup), local.loadDeliveries().single().items)
        // The delivery status changes are made as the delivery user, after the assignment was made
        // as admin.
        repo.start(user("deliverydemo01"))
        repo.updateDeliveryStatus(repo.deliveries.value.single(), DeliveryStatus.EN_ROUTE)
        repo.updateDeliveryStatus(repo.deliveries.value.single(), DeliveryStatus.DELIVERED)
        // Starting at 0L covers every record. The delivered order's two soups are the only product
        // sold, so its quantity is 2.
        val best = repo.bestSellingProducts(0L, System.currentTimeMillis())
        assertEquals(2, best.products.single().quantity)
    }

    @Test fun savedProfileIsCompleteWithItsNewLogo() = runBlocking {
        repo.start(user("demo01"))
        val logo = File(context.cacheDir, "logo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val saved = repo.saveRestaurantProfile("La Picantería", "Av. Principal 12", "0991112233", Uri.fromFile(logo))
        assertTrue(saved.isComplete && local.loadRestaurantProfile().isComplete)
        assertTrue(saved.logoUrl.endsWith("restaurant-profile/logo.png"))
    }

    @Test fun commercialStartDeliversOrdersAndMarkPaidRunsTheTransaction() = runBlocking {
        // Commercial mode reads the tenant session saved next, so the repository works under
        // restaurants/r-data1.
        AppConfig.demoMode = false
        val admin = UserProfile("uid-admin", "admin01", "Admin", UserRole.ADMIN)
        TenantStore(context).save(TenantSession(admin.uid, "r-data1", "casa", "Casa"))
        val restaurant = FirebaseFirestore.getInstance().collection("restaurants").document("r-data1")
        repo.start(admin)
        restaurant.collection("tables").document("t1").set(mapOf("number" to 1, "status" to "OCCUPIED", "openOrderId" to "o1", "amount" to 10.0))
        restaurant.collection("orders").document("o1").set(mapOf("tableId" to "t1", "tableNumber" to 1, "total" to 10.0, "status" to "OPEN",
            "items" to listOf(mapOf("productId" to "p1", "name" to "Sopa", "qty" to 2, "unitPrice" to 5.0))))
        // Firestore snapshot callbacks run on the main looper, so it is idled before the orders
        // flow is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The stored map decodes into an OrderLine equal to soup.
        assertEquals(listOf(soup), repo.orders.value.single().items)

        // No cash register was opened in this test, so the open-cash check is turned off.
        val paid = repo.markPaid(table("t1"), PaymentMethod.TRANSFER, requireOpenCash = false)
        assertEquals(OrderStatus.PAID, paid.status)
        assertEquals("PAID", restaurant.collection("orders").document("o1").get().result.getString("status"))
        assertEquals("FREE", restaurant.collection("tables").document("t1").get().result.getString("status"))
        repo.stop()
    }
}
