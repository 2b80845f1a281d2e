/*
 * Checks the ESC/POS bytes that EscPosPrinterManager produces, and its printer discovery. Each
 * print test starts a local TCP listener, points a Wi-Fi kitchen printer at it and decodes what
 * arrives as CP850. It then matches the ticket text, amounts and control codes. The discovery
 * tests drive the Bluetooth and NSD shadows, and idle the main looper while the discovery
 * coroutine waits on callbacks.
 */
package com.oblavan.app.service

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DiscoveredPrinter
import com.oblavan.app.model.OrderLine
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterProtocol
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.PrinterTarget
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.TablePayment
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class EscPosPrinterManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new test instance per test, so each test gets its own manager.
     */
    private val manager = EscPosPrinterManager(app)
    private val restaurant = RestaurantProfile(name = "La Cevichería", phone = "0999999999")

    /** What a Wi-Fi kitchen printer on 127.0.0.1 receives while [print] runs, read as CP850. */
    private fun printed(print: suspend (PrinterSettings) -> Unit): String =
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val printer = PrinterDeviceConfig(enabled = true, protocol = PrinterProtocol.WIFI, name = "Cocina", address = "127.0.0.1", port = server.localPort)
            // Port 0 picks a free port. The accept runs on another thread because print blocks
            // this one. readBytes returns only when the manager closes the connection; otherwise
            // get fails after 10 s.
            val received = Executors.newSingleThreadExecutor().submit<ByteArray> { server.accept().use { it.getInputStream().readBytes() } }
            runBlocking { print(PrinterSettings(kitchen = printer)) }
            // CP850 decoding lets accented text such as "Cevichería" be matched as written.
            String(received.get(10, TimeUnit.SECONDS), Charset.forName("CP850"))
        }

    @Test fun modifiedOrderPrintsItsKitchenTicketWithTheChanges() {
        val sent = RestaurantOrder(tableNumber = 4, waiterName = "Ana", dailySequence = 7, items = listOf(OrderLine("p1", "Ceviche", 2, 8.0), OrderLine("p2", "Cola", 1, 1.5)))
        val modified = sent.copy(lastAction = "MODIFIED", items = listOf(OrderLine("p1", "Ceviche", 3, 8.0), OrderLine("p2", "Cola", 1, 2.0), OrderLine("p3", "Arroz", 1, 5.0)))
        val ticket = printed { manager.printOrder(modified, PrinterTarget.KITCHEN, it, restaurant, sent) }
        // The ticket starts with ESC @ to reset the printer, then ESC a 1 to centre the text.
        assertTrue(ticket.startsWith("\u001B@\u001Ba\u0001"))
        assertTrue(ticket.contains("COMANDA ACTUALIZADA") && ticket.contains("Pedido #007") && ticket.contains("Mesa 4 | Mesero: Ana"))
        // Against the sent order: Ceviche went from 2 to 3, so 2 print unmarked and 1 as added.
        // Cola kept qty 1 but its price changed, so it prints as modified. Arroz is new.
        assertTrue(ticket.contains("2 x Ceviche\n1 x Ceviche (Agregado)\n1 x Cola (Modificado)\n1 x Arroz (Agregado)\n"))
        // 80 mm paper ends with the cut command.
        assertTrue(ticket.endsWith("\n\n\n\u001DVA\u0010"))
    }

    @Test fun paidOrderPrintsItsReceipt() {
        val paid = RestaurantOrder(tableNumber = 2, items = listOf(OrderLine("p1", "Ceviche", 2, 5.75)), total = 11.5, status = OrderStatus.PAID, paidAt = 1L,
            payments = listOf(TablePayment(paymentMethod = PaymentMethod.CASH, total = 11.5, amountReceived = 20.0, changeDue = 8.5)))
        val receipt = printed { manager.printReceipt(paid, restaurant, it) }
        // ESC E 0 and ESC E 1 turn bold off and on around the header and TOTAL.
        assertTrue(receipt.contains("La Cevichería\n\u001BE\u0000Tel: 0999999999\nRECIBO DE COBRO\n") && receipt.contains("Mesa: 2\n") && receipt.contains("Pago: Efectivo\n"))
        assertTrue(receipt.contains("2 x Ceviche\n  $5.75 c/u     $11.50\n"))
        // The 11.50 total includes 15% IVA: 11.50 / 1.15 = 10.00 subtotal and 1.50 IVA. Change is
        // 20.00 − 11.50 = 8.50.
        assertTrue(receipt.contains("SUBTOTAL SIN IVA: $10.00\nIVA 15%: $1.50\n\u001BE\u0001TOTAL: $11.50\n\u001BE\u0000EFECTIVO RECIBIDO: $20.00\nSUELTO EFECTIVO: $8.50\n"))
    }

    @Test fun cashClosurePrintsItsTotals() {
        val closure = DailyClosure(openingAmount = 20.0, cashSales = 30.0, cardSales = 10.0, paidOrders = 4, closedByName = "Admin",
            expenses = listOf(BusinessExpense(quantity = 2, unitValue = 2.5)))
        val ticket = printed { manager.printCashClosure(closure, restaurant, it) }
        assertTrue(ticket.contains("CIERRE DE CAJA\n"))
        // Sales are 30 + 10 = 40. Expenses are 2 × 2.5 = 5, so the net is 35. Expected cash is the
        // opening 20 + cash sales 30 − expenses 5 = 45.
        assertTrue(ticket.contains("TOTAL VENTAS: $40.00\nGASTOS: $5.00\nRESULTADO NETO: $35.00\nEfectivo esperado: $45.00\n"))
        assertTrue(ticket.contains("Operaciones: 4\n") && ticket.contains("Cerrado por: Admin\n"))
    }

    @Test fun discoveryListsABondedBluetoothPrinter() {
        // Permissions, an enabled adapter and one bonded device are set up so discovery has a
        // paired printer to report.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("TM-T20")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val found = CoroutineScope(Dispatchers.IO).async { manager.discoverPrinters() }
        // The Bluetooth search ends after 8 s and the network search after 4 s, on the main looper.
        while (!found.isCompleted) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // A Bluetooth result carries port 0 and paired = true.
        val expected = DiscoveredPrinter(PrinterProtocol.BLUETOOTH, "TM-T20", "00:11:22:33:44:55", 0, paired = true)
        assertEquals(listOf(expected), runBlocking { found.await() })
    }

    @Test fun networkPrintersFoundTogetherAreEachResolved() {
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        // Unconfined runs discovery up to its first suspension on this thread, so its discovery
        // listener is registered before the test reads it.
        val found = CoroutineScope(Dispatchers.Unconfined).async { manager.discoverNsdService("_printer._tcp.") }
        val printers = listOf("Cocina" to 9100, "Caja" to 9101).map { (name, port) ->
            NsdServiceInfo().apply { serviceName = name; serviceType = "_printer._tcp."; host = InetAddress.getLoopbackAddress(); this.port = port }
        }
        fun resolves(printer: Int) = nsd.getResolveListeners(printers[printer])!!
        // Both services are reported together, so both resolves start at once.
        printers.forEach(nsd.getDiscoveryListeners("_printer._tcp.")!!.single()::onServiceFound)
        // An older platform resolves one service at a time: the second is refused while the first resolves.
        resolves(1).single().onResolveFailed(printers[1], NsdManager.FAILURE_ALREADY_ACTIVE)
        resolves(0).single().onServiceResolved(printers[0])
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After one second of main-looper time a second resolve listener exists for the refused
        // service.
        assertEquals("the refused resolve is asked again", 2, resolves(1).size)
        resolves(1).last().onServiceResolved(printers[1])
        while (!found.isCompleted) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(setOf("Cocina", "Caja"), runBlocking { found.await() }.map { it.name }.toSet())
    }
}
