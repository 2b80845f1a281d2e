/*
 * Exercises reservations, orders read from a picture of a customer's message, the WhatsApp IA
 * settings and menu import in commercial mode. Native graphics mode makes the bitmaps drawn here
 * hold real pixels for text recognition. CommercialMode is the outer rule, so the activity starts
 * in commercial mode. admin seeds two products with fixed ids, picture renders text lines into PNG
 * files for pickFile, and kitchenPrinter listens on a loopback socket and counts the tickets it
 * gets. Results are checked in the view model and, for the delivered order, in Firestore.
 */
package com.oblavan.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.firestore.FirebaseFirestore
import com.oblavan.app.CommercialMode
import com.oblavan.app.MainActivity
import com.oblavan.app.activateDemoAccess
import com.oblavan.app.click
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PaymentMethod
import com.oblavan.app.model.PrinterDeviceConfig
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.onMain
import com.oblavan.app.pickFile
import com.oblavan.app.retype
import com.oblavan.app.scrollClick
import com.oblavan.app.signIn
import com.oblavan.app.tapExact
import com.oblavan.app.type
import com.oblavan.app.vm
import com.oblavan.app.waitFor
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Reservations, WhatsApp orders and settings, and the menu, in commercial mode on the backend's replacement (issue 16). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrdersBackendTest {
    @get:Rule(order = 0) val commercial = CommercialMode()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The demo admin on its dashboard, with Ceviche and Limonada on the menu. */
    private fun admin() {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "demo01", "12345")
        rule.click("Saltar guía")
        rule.onMain {
            // The two products get explicit ids, p-1 and p-2, along with Ceviche at 8.50 and
            // Limonada at 2.00.
            saveProduct(MenuProduct(id = "p-1", name = "Ceviche", price = 8.5))
            saveProduct(MenuProduct(id = "p-2", name = "Limonada", price = 2.0))
        }
    }

    /**
     * Indexes the "+" nodes in the order the semantics tree returns them; on the reservation form,
     * 0 and 1 are used for the two seeded products.
     */
    private fun plus(index: Int) = rule.onAllNodesWithText("+")[index].performClick()

    /** Saves the reservation and waits for its kitchen and cashier print, which runs on its own and ends with its message. */
    private fun saveReservation() {
        rule.click("Guardar reservación")
        // Every caller expects this message, which reports a saved reservation whose kitchen and
        // cashier print did not go through.
        rule.waitFor("Reservación guardada, pero revisa las impresoras de Cocina y Caja")
    }

    /** A picture of these lines of text, as a file the picker answers with. */
    private fun picture(name: String, vararg lines: String): File {
        // The height grows by 90 px per line on top of 120, so three lines give 390 px and four
        // give 480.
        val image = Bitmap.createBitmap(900, 120 + lines.size * 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 44f; isAntiAlias = true }
        // Baselines fall at 100, 190, 280 and so on; the last one always sits 110 px above the
        // bottom edge.
        lines.forEachIndexed { line, text -> Canvas(image).drawText(text, 40f, 100f + line * 90, paint) }
        return File(rule.activity.filesDir, name).apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** A kitchen printer on a local socket, saved as the Kitchen's; counts the tickets it receives. */
    private fun kitchenPrinter(): AtomicInteger {
        // A backlog of 5 lets several print connections queue while the loop below handles one at
        // a time.
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val tickets = AtomicInteger()
        // The daemon thread accepts forever without holding the JVM open, and counts a connection
        // only if it sent at least one byte.
        thread(isDaemon = true) { while (true) server.accept().use { if (it.getInputStream().readBytes().isNotEmpty()) tickets.incrementAndGet() } }
        // Only the kitchen printer is enabled, pointed at the socket's port.
        rule.onMain { savePrinters(PrinterSettings(kitchen = PrinterDeviceConfig(enabled = true, name = "Cocina", address = "127.0.0.1", port = server.localPort))) }
        rule.waitFor("Impresoras guardadas")
        return tickets
    }

    /** A customer's WhatsApp message as scanWhatsapp reads it, read into the order draft. */
    private fun screenshot() {
        rule.tapExact("WhatsApp IA")
        rule.click("Leer captura de WhatsApp")
        rule.pickFile(picture("captura.png", "CLIENTE: Ana Pérez", "PEDIDO: 2 Ceviche y 1 Limonada", "DIRECCIÓN: Av. Amazonas 123"))
        rule.waitFor("Ana Pérez")
        // The draft must hold Ceviche ×2 and Limonada ×1, in that order.
        assertEquals(listOf("Ceviche" to 2, "Limonada" to 1), rule.vm.whatsappOrderDraft.value.items.map { it.name to it.qty })
    }

    @Test fun reservationEditedPaidAndAnotherCancelled() {
        admin()
        rule.tapExact("Reservaciones")
        rule.click("＋ Agregar reservación")
        rule.type("Nombre", "Ana")
        rule.click("Guardar reservación")
        // Saving with no product is refused before any product is added.
        rule.waitFor("Agrega al menos un producto")
        plus(0)
        plus(1)
        saveReservation()
        rule.waitFor("#001 · Ana")
        rule.click("Editar")
        // In edit mode, the first "+" adds a second Ceviche to the existing one.
        plus(0)
        saveReservation()
        rule.waitFor("2 Ceviche, 1 Limonada")
        rule.click("Cobrar")
        rule.retype("Valor recibido", "20")
        // 2 × 8.50 + 2.00 = 19.00; receiving 20 leaves the 1.0 change that is checked below.
        rule.click("Cobrar $19.00")
        rule.waitFor("Reservación cobrada")
        val paid = rule.vm.orders.value.single()
        assertEquals(OrderStatus.PAID to 1.0, paid.status to paid.changeDue)
        // The charged reservation leaves the active list and becomes the only order, marked PAID.
        assertTrue(rule.vm.activeReservations.value.isEmpty())
        rule.click("＋ Agregar reservación")
        rule.type("Nombre", "Luis")
        // The second reservation holds only the second product and is numbered #002.
        plus(1)
        saveReservation()
        rule.waitFor("#002 · Luis")
        rule.tapExact("Cancelar")
        rule.waitFor("Reservación cancelada")
        // Cancelling also takes the reservation out of the active list.
        assertTrue(rule.vm.activeReservations.value.isEmpty())
    }

    @Test fun whatsappScreenshotPrintedOnceAndCompleted() {
        admin()
        val tickets = kitchenPrinter()
        screenshot()
        rule.click("Crear pedido")
        rule.waitFor("Pedido WhatsApp IA #001 creado")
        // Polls for up to 10 s, idling Compose on each check, until the single order's printStatus
        // reads "PRINTED".
        rule.waitUntil(10_000) { rule.waitForIdle(); rule.vm.orders.value.single().printStatus == "PRINTED" }
        rule.click("Cobrar y entregar")
        rule.waitFor("Pedido WhatsApp IA entregado y registrado como venta")
        val order = rule.vm.orders.value.single()
        assertEquals(OrderStatus.PAID to PaymentMethod.CASH, order.status to order.paymentMethod)
        // Exactly one non-empty ticket reached the kitchen socket, even after the order was
        // charged and delivered.
        assertEquals(1, tickets.get())
    }

    @Test fun whatsappDeliveryDeliveredByTheRiderWithTheSettingsSaved() {
        admin()
        kitchenPrinter()
        rule.onMain { openCash(20.0) }
        rule.tapExact("Ajustes")
        rule.scrollClick("WhatsApp IA · Premium")
        // Turns automatic delivery assignment on before saving the settings.
        rule.click("Asignar Delivery automáticamente")
        rule.tapExact("Guardar")
        rule.waitFor("Configuración de WhatsApp IA guardada")
        rule.click("Conectar con Meta")
        rule.waitFor("La conexión con Meta no está disponible en este servidor")
        rule.tapExact("Cerrar")
        rule.scrollClick("Volver")
        screenshot()
        rule.tapExact("Delivery")
        rule.click("Crear pedido")
        // The created order still has no rider, so it is assigned by hand next.
        rule.waitFor("Pedido WhatsApp IA #001 creado. Falta asignar Delivery disponible")
        rule.click("Asignar Delivery")
        rule.waitFor("Pedido asignado a Delivery Demo")
        rule.onMain { refreshWhatsappConfiguration() }
        rule.waitFor("Estado de WhatsApp IA actualizado")
        // After the refresh, the configuration reports autoAssignDelivery as false in spite of the
        // toggle saved above, and counts this one order for the month.
        assertFalse(rule.vm.whatsappAiConfiguration.value.autoAssignDelivery)
        assertEquals(1, rule.vm.whatsappAiConfiguration.value.monthlyOrderCount)
        rule.onMain { clearMessage(); signOut() }
        // The demo delivery user then accepts the order and marks it delivered.
        rule.signIn("Delivery", "deliverydemo01", "12345")
        rule.click("Ana Pérez")
        rule.click("Navegar al destino")
        rule.waitFor("Pedido aceptado")
        rule.click("Entregado")
        rule.waitFor("Pedido finalizado")
        // The restaurant's orders collection must hold exactly one order, stored with status PAID.
        val order = FirebaseFirestore.getInstance().collection("restaurants").document("demo-restaurant").collection("orders").get().result.documents.single()
        assertEquals("PAID", order.getString("status"))
    }

    @Test fun menuReadFromAPhotoAndAProductPhotoSaved() {
        admin()
        rule.tapExact("Menú")
        rule.click("✨ Menú IA")
        rule.pickFile(picture("menu.png", "ENTRADAS", "Empanada de verde 3.50", "BEBIDAS", "Jugo de mora 2.25"))
        rule.waitFor("Empanada de verde")
        rule.click("Agregar al menú")
        // The picture's two headings do not become products; only the two priced lines do, hence
        // "2 productos".
        rule.waitFor("2 productos agregados al menú")
        // The price 2.25 is read from the line's text.
        assertTrue(rule.vm.menu.value.any { it.name == "Jugo de mora" && it.price == 2.25 })
        rule.tapExact("Agregar foto")
        rule.pickFile(picture("jugo.png", "Jugo"))
        rule.waitFor("Foto actualizada en el menú")
        assertTrue(rule.vm.menu.value.single { it.imageUrl.isNotBlank() }.imageUrl.startsWith("https://"))
    }
}
