/*
 * Walks through the restaurant's daily screens entirely through the UI: building the menu, taking
 * and changing table orders, partial and full charges, cancellations, the cash register with an
 * expense, and the PDF and Excel exports. The @Before method signs in the demo admin for every
 * test and waits for the dashboard. The private helpers chain together: openCaja must come before
 * any charge, productsThenTables before any order, and payPart after order. An exported PDF is
 * checked by reading the first four bytes of the file the screen handed to a viewer Intent.
 */
package com.oblavan.app.ui

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.oblavan.app.MainActivity
import com.oblavan.app.activateDemoAccess
import com.oblavan.app.signIn
import com.oblavan.app.tapExact
import com.oblavan.app.type
import com.oblavan.app.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The restaurant's daily work from the dashboard of the demo admin whose demo access is active. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DailyWorkScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Short names for the exact-text tap and the text wait that the long flows below repeat.
     */
    private fun tap(text: String) = rule.tapExact(text)
    private fun shows(text: String) = rule.waitFor(text)

    /**
     * Runs before each test; "Accesos rápidos" marks the dashboard.
     */
    @Before fun dashboard() {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "demo01", "12345")
        shows("Accesos rápidos")
    }

    /** Charges need the Caja open. */
    private fun openCaja() {
        tap("Caja")
        rule.type("Valor inicial en efectivo", "50")
        tap("Abrir Caja")
        // The amount typed as 50 is shown with two decimals, as 50.00.
        shows("Caja abierta con 50.00 en efectivo")
    }

    /** Ceviche and Encebollado added through the menu screen, then the tables. */
    private fun productsThenTables() {
        tap("Menú")
        // Each triple is a category, a name and a price, giving Ceviche at 8.50 and Encebollado at
        // 4.00, which the totals in the tests add up.
        listOf(Triple("Mariscos", "Ceviche", "8.50"), Triple("Sopas", "Encebollado", "4.00")).forEach { (category, name, price) ->
            tap("+ Agregar")
            rule.type("Categoría", category)
            rule.type("Nombre", name)
            rule.type("Precio", price)
            tap("Guardar")
            // Waits for a node whose whole text is the new name before adding the next product.
            rule.waitFor(name, substring = false)
        }
        // Goes back to the dashboard and opens Mesas, so callers start on the tables screen.
        tap("Volver")
        tap("Mesas")
    }

    private fun order(table: String) {
        tap(table)
        tap("Ceviche")
        tap("Encebollado")
        rule.type("Observaciones", "Sin cebolla")
        tap("Enviar pedido")
        // Each order holds one Ceviche and one Encebollado, 12.50 in all, with the note "Sin
        // cebolla".
        shows("Pedido enviado a cocina: $table")
    }

    /** Charges one unit of the order's first line. */
    private fun payPart(table: String) {
        tap(table)
        tap("Cobrar")
        tap("Cobrar parcial")
        // The first "+" adds one unit of the order's first line, so the partial payment covers one
        // Ceviche.
        rule.onAllNodesWithText("+")[0].performClick()
        tap("Continuar al cobro")
        tap("Registrar pago parcial")
        shows("Pago parcial registrado")
    }

    /** The PDF the screen handed to the viewer. */
    private fun openedPdf(): String {
        rule.waitForIdle()
        // generateSequence drains every Intent the activity started, stopping when
        // nextStartedActivity returns null; the last ACTION_VIEW among them is the viewer launch.
        val intents = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()
        val uri = intents.last { it.action == Intent.ACTION_VIEW }.data!!
        // Only the first four bytes are read, which for a PDF file are "%PDF".
        return rule.activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), 0, 4) }
    }

    @Test fun addATableAndTakeAnOrderOfTwoProducts() {
        productsThenTables()
        tap("+ Mesa")
        tap("Agregar mesa")
        // The new table has the default 4 seats and appears as Mesa 9.
        shows("Mesa de 4 puestos agregada")
        order("Mesa 9")
        // 8.50 + 4.00 = 12.50 on the Mesa 9 card.
        rule.onNode(hasText("Mesa 9") and hasText("$12.50")).assertExists()
    }

    @Test fun modifyAnOrder() {
        productsThenTables()
        order("Mesa 1")
        tap("Mesa 1")
        tap("Modificar")
        tap("Ceviche")
        tap("Guardar cambios")
        shows("Pedido de la Mesa 1 actualizado")
        // Tapping Ceviche again under Modificar adds a second one: 2 × 8.50 + 4.00 = 21.00.
        rule.onNode(hasText("Mesa 1") and hasText("$21.00")).assertExists()
    }

    @Test fun chargeInPartThenInFull() {
        openCaja()
        tap("Volver")
        productsThenTables()
        order("Mesa 1")
        payPart("Mesa 1")
        tap("Mesa 1")
        tap("Cobrar")
        tap("Cobrar todo")
        tap("Descargar Ticket")
        shows("Cobro registrado. Ticket descargado")
        // After the full charge, the table card shows it free again.
        rule.onNode(hasText("Mesa 1") and hasText("Libre", substring = true)).assertExists()
        assertEquals("%PDF", openedPdf())
    }

    @Test fun cancelAnOrderWithAReasonAndNotOnceItIsPartlyPaid() {
        openCaja()
        tap("Volver")
        productsThenTables()
        order("Mesa 1")
        tap("Mesa 1")
        tap("Anular pedido")
        rule.type("Motivo de anulación", "El cliente se retiró")
        tap("Sí, anular pedido")
        shows("Pedido de la Mesa 1 anulado y mesa liberada")
        order("Mesa 2")
        payPart("Mesa 2")
        tap("Mesa 2")
        tap("Anular pedido")
        tap("Sí, anular pedido")
        // Once Mesa 2 has a partial payment, the cancellation is refused, even though no reason
        // has been typed.
        shows("No se puede anular una mesa que ya tiene pagos parciales")
    }

    @Test fun addAProductAndFindItInTheCatalogue() {
        productsThenTables()
        tap("Mesa 1")
        rule.type("Buscar producto", "enceb")
        rule.waitFor("Encebollado", substring = false)
        // The lowercase search "enceb" still matches Encebollado and leaves no Ceviche on screen.
        rule.onAllNodesWithText("Ceviche").assertCountEquals(0)
    }

    @Test fun openTheCashRegisterAddAnExpenseCloseItAndExportTheClosure() {
        openCaja()
        rule.type("Tipo de Gasto", "Hielo")
        rule.type("Valor unitario", "3.50")
        tap("Agregar gasto")
        shows("Gasto registrado por 3.50")
        tap("Cerrar Caja")
        // "Cerrar Caja" is tapped twice, since the register is only expected to be closed after
        // the second tap.
        tap("Cerrar Caja")
        shows("Caja cerrada")
        tap("PDF")
        shows("PDF de cierre descargado")
        assertEquals("%PDF", openedPdf())
        tap("Excel")
        shows("Excel de cierre guardado")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiRestaurante")
        // The workbook is expected under Downloads/MiRestaurante; orEmpty turns a missing folder
        // into a failed assertion rather than a null error.
        assertTrue(folder.list().orEmpty().any { it.endsWith(".xlsx") })
    }

    @Test fun exportTheDailySalesPdf() {
        tap("Reportes")
        tap("Descargar PDF")
        shows("PDF descargado; abriendo el visor")
        assertEquals("%PDF", openedPdf())
    }
}
