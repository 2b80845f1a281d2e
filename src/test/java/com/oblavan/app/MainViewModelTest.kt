/*
 * Drives MainViewModel directly on Robolectric with no screen, covering demo sign-in, licensing,
 * orders, the cash register and sign-out. Each call goes through act, which runs it, waits in
 * settle until busy turns false and returns the message left behind. Admin sign-in has two steps,
 * credentials then the private code. The Super Admin's sign-in is credentials then the biometric
 * step, so most tests begin with signInAdmin or asSuperAdmin. Licence changes made as Super Admin
 * reach the demo Admin at the next sign-in.
 */
package com.oblavan.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblavan.app.model.CheckoutAction
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * settle is given the instance explicitly because vm is not yet assigned inside its own
     * initializer, so the default argument cannot be used here.
     */
    private val vm = MainViewModel(app).also { settle(it) }
    /**
     * One line of 2 units at 8.5, so a table holding it totals 17.0, and a cash payment of 20.0
     * leaves 3.0 change.
     */
    private val lines = listOf(OrderLine("p1", "Ceviche", 2, 8.5))

    /**
     * Idles the main looper up to 200 times with 10 ms pauses, about two seconds at most, and
     * returns as soon as busy is false; if busy never clears, it returns without failing.
     */
    private fun settle(model: MainViewModel = vm) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!model.busy.value) return
            Thread.sleep(10)
        }
    }

    private fun act(action: MainViewModel.() -> Unit): String? {
        vm.action()
        settle()
        return vm.message.value
    }

    private fun signInAdmin() {
        // Credentials alone only leave a pending Admin verification; the private code then
        // finishes sign-in, and it is accepted with spaces around it.
        act { signInUnified(UserRole.ADMIN, "", "demo01", "12345", false) }
        assertEquals(UserRole.ADMIN, vm.pendingAdminVerificationRole.value)
        assertEquals("Bienvenido al Panel Admin", act { completeAdminVerificationWithCode(" demo ") })
    }

    private fun asSuperAdmin(job: MainViewModel.() -> Unit) {
        act { signInUnified(UserRole.ADMIN, "", "superadmin01", "12345", false) }
        assertTrue(vm.superAdminBiometricRequired.value)
        assertEquals("Bienvenido al control general", act { completeSuperAdminBiometric() })
        act(job)
        vm.signOut()
        settle()
    }

    @Test fun demoAdminSignsInWithThePrivateCode() {
        signInAdmin()
        assertEquals("demo01", vm.session.value?.username)
        assertEquals("demo-restaurant", vm.tenant.value?.restaurantId)
    }

    @Test fun licenceStaysSuspendedUntilTheSuperAdminActivatesDemoAccess() {
        signInAdmin()
        assertEquals(LicenseStatus.SUSPENDED, vm.currentLicense.value?.status)
        assertFalse(vm.currentLicense.value!!.allowsAccess())
        vm.signOut()
        asSuperAdmin { activateDemoAccess("demo-restaurant") }
        signInAdmin()
        assertTrue(vm.currentLicense.value!!.allowsAccess())
        assertEquals("Caja abierta con 50.00 en efectivo", act { openCash(50.0) })
    }

    @Test fun orderIsChargedOnlyWithCajaOpenWithItsReceiptAndTheCashRegisterCloses() {
        signInAdmin()
        val admin = vm.session.value!!
        // The order is placed while the cash register is still closed, so charging it is refused
        // until openCash runs.
        act { submitOrder(vm.tables.value.first(), admin, lines, "", PrinterTarget.KITCHEN) }
        val table = vm.tables.value.first()
        assertEquals(17.0, table.amount, 0.001)
        assertEquals("Abre Caja antes de registrar cobros", act { markPaid(table, PaymentMethod.CASH, amountReceived = 20.0) })
        act { openCash(100.0) }
        act { markPaid(table, PaymentMethod.CASH, amountReceived = 20.0, action = CheckoutAction.DOWNLOAD_TICKET) }
        // The ticket is read back through the content resolver from the Uri in lastPdf and must
        // start with the PDF signature.
        val pdf = app.contentResolver.openInputStream(vm.lastPdf.value!!)!!.use { it.readBytes() }
        assertEquals("%PDF", String(pdf, 0, 4))
        assertEquals(3.0, vm.lastReceipt.value!!.changeDue, 0.001)
        act { closeCash(false) }
        assertFalse(vm.cashRegister.value.isOpen)
        // The closure counts the 17.0 sale, not the 20.0 received.
        assertEquals(17.0, vm.closures.value.single().cashSales, 0.001)
    }

    @Test fun featureFlagsFollowThePlan() {
        // plan to (chat, Pedidos Ya, PayPhone, operable tables)
        listOf(
            SubscriptionPlan.FREE to listOf(false, false, false, 1),
            SubscriptionPlan.INTERMEDIATE to listOf(false, true, true, 8),
            SubscriptionPlan.PREMIUM to listOf(true, true, true, 8)
        ).forEach { (plan, expected) ->
            asSuperAdmin { updateRestaurantLicense("demo-restaurant", plan, LicenseStatus.ACTIVE, true, 30, true, false, 0.0, "") }
            signInAdmin()
            // Booleans and the table count share one list, so a single assertEquals labelled with
            // the plan compares all four.
            val actual = listOf(vm.internalChatEnabled.value, vm.pedidosYaEnabled.value, vm.payPhoneTapEnabled.value, vm.accessibleTables.value.size)
            assertEquals("$plan", expected, actual)
            vm.signOut()
        }
    }

    @Test fun staffSeesOnlyTheTablesItServes() {
        signInAdmin()
        // The admin's order on the third table gives the waiter nothing; only the table the waiter
        // orders on, numbered 2, becomes accessible, both through accessibleTables(staff) and
        // through the accessibleTables value.
        act { submitOrder(vm.tables.value[2], vm.session.value!!, lines, "", PrinterTarget.NONE) }
        vm.signOut()
        act { signInUnified(UserRole.STAFF, "", "meserodemo01", "12345", false) }
        val staff = vm.session.value!!
        assertEquals(UserRole.STAFF, staff.role)
        assertTrue(vm.accessibleTables(staff).isEmpty())
        act { submitOrder(vm.tables.value[1], staff, lines, "", PrinterTarget.NONE) }
        assertEquals(listOf(2), vm.accessibleTables(staff).map { it.number })
        assertEquals(listOf(2), vm.accessibleTables.value.map { it.number })
    }

    @Test fun signOutClearsTheSession() {
        signInAdmin()
        vm.signOut()
        settle()
        assertNull(vm.session.value)
        assertNull(vm.tenant.value)
        assertNull(vm.currentLicense.value)
    }
}
