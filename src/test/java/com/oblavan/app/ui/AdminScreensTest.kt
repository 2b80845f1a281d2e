/*
 * Drives the admin's secondary screens end to end under Robolectric by tapping their visible
 * Spanish labels through the Compose test rule, then checks both the message shown and the view
 * model state reached through rule.vm. Each test starts a fresh activity, activates demo access
 * and signs in as the demo admin through admin, which can also open one dashboard tile. asStaff
 * first signs in as the demo waiter to send something, then signs out and back in as the admin, so
 * the admin side can act on what was sent. Data a test only needs in place, such as menu products
 * or an open cash register, is seeded straight into the view model with onMain instead of through
 * screens.
 */
package com.oblavan.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.oblavan.app.MainActivity
import com.oblavan.app.activateDemoAccess
import com.oblavan.app.click
import com.oblavan.app.clickExact
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.onMain
import com.oblavan.app.pickFile
import com.oblavan.app.retype
import com.oblavan.app.scrollClick
import com.oblavan.app.signIn
import com.oblavan.app.type
import com.oblavan.app.vm
import com.oblavan.app.waitFor
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The admin's other work (issue 11), from the dashboard of the demo admin whose demo access is active. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminScreensTest {
    /**
     * The rule launches MainActivity for each test, and every helper below reaches both the UI and
     * the view model through it.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * With a null tile the admin stays on the dashboard; a label is passed to rule.click, so that
     * tile opens right after sign-in.
     */
    private fun admin(tile: String? = null) {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "demo01", "12345")
        tile?.let(rule::click)
    }

    /**
     * Seeds Ceviche at 8.50 and Limonada at 2.00, in that order, for the order screens whose first
     * and second "+" buttons the tests press through plus.
     */
    private fun twoProducts() = rule.onMain {
        saveProduct(MenuProduct(name = "Ceviche", price = 8.5))
        saveProduct(MenuProduct(name = "Limonada", price = 2.0))
    }

    /**
     * Indexes the nodes whose text is "+" in the order the semantics tree returns them, so an
     * index only has meaning for the screen shown at that moment.
     */
    private fun plus(index: Int) = rule.onAllNodesWithText("+")[index].performClick()

    /** The staff side (its screens are issue 12's) runs through the view model, as the program joins it. */
    private fun asStaff(step: com.oblavan.app.MainViewModel.() -> Unit, sent: String) {
        rule.activateDemoAccess()
        rule.signIn("Mesero", "meserodemo01", "12345")
        // The step runs on the view model rather than through the staff screens, and sent is the
        // confirmation that must appear before the waiter leaves.
        rule.onMain(step)
        rule.waitFor(sent)
        // The ✕ tap, then the profile menu and "Cerrar sesión", sign the waiter out through the
        // UI, so the admin sign-in starts from the login screen.
        rule.click("✕")
        rule.click("Perfil y configuración")
        rule.click("Cerrar sesión")
        rule.signIn("Administrador", "demo01", "12345")
        // Ends on the notes and requests screen, where every caller looks for the item the waiter
        // sent.
        rule.click("Notas y solicitudes")
    }

    @Test fun reservationNeedsTheBackend() {
        admin("Reservaciones")
        rule.click("＋ Agregar reservación")
        rule.type("Nombre", "Ana")
        rule.click("Guardar reservación")
        // Without a backend session, saving a reservation as the demo admin is expected to end in
        // the sign-in-again message rather than a saved reservation.
        rule.waitFor("Debes iniciar sesión nuevamente")
    }

    @Test fun staffNoteReviewedByAdmin() {
        asStaff({ addNote("Insumos", "Limones", "Faltante", 3, "Para el ceviche") }, "Nota enviada al Administrador")
        rule.waitFor("Limones")
        // Marking the note reviewed moves it to the history, so it must show again on the
        // "Historial notas" tab.
        rule.click("Marcar revisada")
        rule.waitFor("Nota revisada y guardada en historial")
        rule.click("Historial notas")
        rule.waitFor("Limones")
    }

    @Test fun nameChangeApproved() {
        asStaff({ requestName("Carlos Mesero") }, "Solicitud enviada al Administrador")
        rule.waitFor("Nombre solicitado: Carlos Mesero")
        rule.click("Aprobar")
        rule.waitFor("Solicitud aprobada")
        // Approval is checked in the users list itself, not only through the message: some user
        // must now carry the requested display name.
        assertTrue(rule.vm.users.value.any { it.displayName == "Carlos Mesero" })
    }

    @Test fun deliveryAssignedWithTwoProducts() {
        admin()
        twoProducts()
        // The cash register is opened with 20.0 through the view model before the delivery form is
        // used.
        rule.onMain { openCash(20.0) }
        rule.clickExact("Delivery")
        rule.type("Cliente", "Luis")
        rule.clickExact("Delivery Demo")
        plus(0)
        plus(1)
        rule.click("Asignar Delivery")
        rule.waitFor("Delivery asignado")
        // One Ceviche and one Limonada give a single delivery with two item lines, hence the
        // expected size of 2.
        assertEquals(2, rule.vm.deliveries.value.single().items.size)
    }

    @Test fun customerSaved() {
        admin("Clientes")
        rule.click("+ Agregar cliente")
        rule.type("Nombres y apellidos", "María López")
        rule.type("Cédula, RUC o pasaporte", "0912345678")
        rule.type("Celular", "0991234567")
        rule.clickExact("Guardar")
        rule.waitFor("Cliente guardado")
        // single also fails if the save produced more than one customer.
        assertEquals("María López", rule.vm.customers.value.single().names)
    }

    @Test fun pedidosYaRefusedWhileCashClosedThenSold() {
        admin()
        twoProducts()
        rule.click("PEDIDOS YA")
        // The warning appears as soon as the screen opens while the cash register is still closed.
        rule.waitFor("Abre Caja antes de registrar una venta de PEDIDOS YA.")
        plus(0)
        // "No imprimir" chooses the no-print path, which the final message "registrado sin
        // impresión" confirms.
        rule.click("No imprimir")
        rule.click("Registrar venta")
        rule.waitFor("Abre Caja antes de registrar ventas")
        // The cash register is then opened through the view model, and the same form is submitted
        // unchanged, becoming order 01.
        rule.onMain { openCash(20.0) }
        rule.click("Registrar venta")
        rule.waitFor("PEDIDO 01 registrado sin impresión")
    }

    @Test fun chatMessageSent() {
        admin("Chat")
        // The retention notice shows that the chat screen has loaded before anything is typed.
        rule.waitFor("Los mensajes se eliminan después de 24 horas")
        rule.type("Escribe un mensaje…", "Mesa 3 lista")
        rule.clickExact("Enviar")
        rule.waitFor("Administrador Demo · Administrador")
        assertEquals("Mesa 3 lista", rule.vm.activeChatMessages.value.single().text)
    }

    @Test fun staffUserCreatedAndDisabled() {
        admin("Ajustes")
        rule.click("+ Usuario")
        rule.type("Usuario", "mesero2")
        rule.type("Nombre", "Pedro Mesero")
        rule.type("Contraseña / PIN", "4321")
        rule.clickExact("Mesero")
        rule.clickExact("Crear")
        rule.waitFor("Usuario creado")
        // The new user may sit below the visible area, so the scrollable list is scrolled to its
        // name before its switch is looked up.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Pedro Mesero"))
        // The switch is the toggleable node that has a sibling showing the new name, which is the
        // switch in that user's row.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Pedro Mesero"))).performClick()
        rule.waitFor("Acceso actualizado")
        // One tap on that switch turns the new user's active flag off.
        assertFalse(rule.vm.users.value.first { it.username == "mesero2" }.active)
    }

    @Test fun wifiPrinterSavedAndTested() {
        // Port 0 lets the OS pick a free port on the loopback address, with a backlog of 1; the
        // printer settings below point at it.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // accept runs on another thread, and readBytes returns only at end of stream, that is,
        // once the app closes its connection.
        val received = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }
        admin("Ajustes")
        rule.scrollClick("Configurar")
        rule.click("Habilitada")
        rule.type("IP o dirección", "127.0.0.1")
        // retype replaces the port already in the field with the one the socket was given.
        rule.retype("Puerto", "${server.localPort}")
        rule.clickExact("Guardar")
        rule.waitFor("Impresoras guardadas")
        rule.click("Probar")
        rule.waitFor("Ticket de prueba enviado")
        // Waits at most 10 seconds for the bytes; if none arrive, get throws a TimeoutException
        // and the test fails.
        assertTrue(received.get(10, TimeUnit.SECONDS).isNotEmpty())
        server.close()
    }

    @Test fun restaurantDataSaved() {
        admin("Ajustes")
        rule.click("Editar Datos Personales y logo")
        rule.retype("Nombre del Restaurante", "Cevichería Azul")
        rule.retype("Celular", "0991234567")
        rule.click("Elegir logo")
        // The logo file holds three arbitrary bytes; only the restaurant name is asserted, not the
        // logo.
        rule.pickFile(File(rule.activity.filesDir, "logo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        rule.clickExact("Guardar")
        rule.waitFor("Datos del restaurante actualizados")
        assertEquals("Cevichería Azul", rule.vm.restaurantProfile.value.name)
    }

    @Test fun darkModeToggled() {
        admin("Ajustes")
        rule.scrollClick("Modo oscuro")
        // Polls for up to 10000 ms, letting Compose go idle on each check, until the view model's
        // darkMode turns true.
        rule.waitUntil(10_000) { rule.waitForIdle(); rule.vm.darkMode.value }
    }

    /** Drawn for real under NATIVE graphics; ML Kit's OCR is tesseract here (ShadowTextRecognition). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun whatsappScreenshotReadIntoADraft() {
        admin()
        twoProducts()
        rule.click("WhatsApp IA")
        rule.click("Leer captura de WhatsApp")
        // A 900 by 400 bitmap filled with white, so the black text drawn on it stands out for text
        // recognition.
        val shot = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 44f; isAntiAlias = true }
        // Each line is drawn at x 40, with its baseline 90 px below the one before: 100, 190 and
        // 280.
        listOf("CLIENTE: Ana Pérez", "PEDIDO: 2 Ceviches y 1 Limonada", "DIRECCIÓN: Av. Amazonas 123").forEachIndexed { line, text -> Canvas(shot).drawText(text, 40f, 100f + line * 90, paint) }
        // Saved as a lossless PNG at quality 100 and handed to the file picker.
        rule.pickFile(File(rule.activity.filesDir, "captura.png").apply { outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        rule.waitFor("Ana Pérez")
        val draft = rule.vm.whatsappOrderDraft.value
        assertEquals("Ana Pérez", draft.customerName)
        // The plural "2 Ceviches" in the picture must map to the menu product Ceviche with
        // quantity 2, followed by Limonada with quantity 1, in that order.
        assertEquals(listOf("Ceviche" to 2, "Limonada" to 1), draft.items.map { it.name to it.qty })
    }
}
