/*
 * Drives the app end to end under Robolectric in commercial mode. It signs in as the demo admin,
 * seeds products, a customer and an open cash drawer on the main view model, and enters the tax
 * data. It then uploads a signature made by keytool, tests in the pruebas environment and switches
 * on Production. Finally it charges a table to the customer and checks the resulting invoice: its
 * access key check digit and amounts, its RIDE and XML downloads on disk, and the resent mail in
 * Sri.outbox. Each action that starts work waits for its confirmation text before the next step.
 */
package com.oblavan.app.ui

import android.os.Environment
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import backend.Sri
import com.oblavan.app.CommercialMode
import com.oblavan.app.MainActivity
import com.oblavan.app.activateDemoAccess
import com.oblavan.app.click
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.RestaurantCustomer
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SRI e-invoicing in commercial mode (issue 17): the demo admin, in Ecuador on Premium, from the tax data to the invoice of a charge. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SriBackendTest {
    /**
     * Order 0 makes this the outer rule, so commercial mode is applied before, and undone after,
     * the compose rule at order 1 that launches MainActivity.
     */
    @get:Rule(order = 0) val commercial = CommercialMode()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** A PKCS12 electronic signature made by the JDK's keytool. */
    private fun signature(): File = File(rule.activity.filesDir, "firma.p12").also { file ->
        file.delete()
        // The delete above leaves no keystore from an earlier run, whose existing alias would make
        // -genkeypair fail. keytool comes from the bin folder of the JVM running the test, so none
        // is needed on the PATH.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // waitFor blocks until keytool exits. Both store and key use the password typed second in
        // the test, so the first one, otra-clave, is refused.
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048", "-validity", "730",
            "-dname", "CN=Lucia Andrade, O=Restaurante Demo, C=EC", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", "clave-firma", "-keypass", "clave-firma").inheritIO().start().waitFor()
        // A non-zero exit code means no keystore was written, so the test stops here rather than
        // at the file picker.
        assertEquals(0, made)
    }

    private fun sriSettings() {
        rule.click("Ajustes")
        rule.scrollClick("Facturación electrónica SRI")
    }

    /** The button of the newest invoice, Carla Mena's, in view once the row of the configuration test's invoice below it is. */
    private fun newest(button: String) {
        rule.onNodeWithText("· \$1.15", substring = true).performScrollTo()
        // onFirst takes the first match in the node tree, which is the newest invoice only while
        // the list shows newer rows above older ones.
        rule.onAllNodesWithText(button).onFirst().performClick()
    }

    @Test fun adminInvoicesAChargeInProduction() {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "demo01", "12345")
        rule.click("Saltar guía")
        rule.onMain {
            saveProduct(MenuProduct(category = "Mariscos", name = "Ceviche", price = 8.5))
            saveProduct(MenuProduct(category = "Sopas", name = "Encebollado", price = 3.8))
            saveCustomer(RestaurantCustomer(names = "Carla Mena", taxId = "1712345678", phone = "0991234567", email = "carla@correo.example"))
            openCash(50.0)
        }
        sriSettings()
        rule.type("RUC · 13 dígitos", "1790012345001")
        rule.type("Razón social", "Restaurante Demo S.A.")
        rule.type("Dirección matriz", "Av. Amazonas N24-03, Quito")
        rule.click("Guardar datos tributarios")
        rule.waitFor("Datos tributarios guardados en modo de pruebas")
        rule.click("Elegir firma .p12 o .pfx")
        rule.pickFile(signature())
        rule.type("Contraseña de la firma", "otra-clave")
        rule.click("Cifrar y guardar firma")
        // A wrong password is tried first, so the rejection message is checked before the right
        // one is entered.
        rule.waitFor("La contraseña de la firma electrónica no es correcta")
        rule.retype("Contraseña de la firma", "clave-firma")
        rule.click("Cifrar y guardar firma")
        rule.waitFor("Firma electrónica cifrada y guardada")
        rule.waitFor("CN=Lucia Andrade")
        rule.click("Probar en el ambiente de pruebas")
        rule.waitFor("Prueba autorizada por el SRI")
        rule.click("Activar facturación en Producción")
        rule.tapExact("Sí, activar Producción")
        rule.waitFor("Facturación SRI activada en Producción")
        rule.tapExact("Cerrar")
        rule.scrollClick("Volver")

        rule.tapExact("Mesas")
        rule.tapExact("Mesa 1")
        rule.tapExact("Ceviche")
        rule.tapExact("Encebollado")
        rule.tapExact("Enviar pedido")
        rule.waitFor("Pedido enviado a cocina: Mesa 1")
        rule.tapExact("Mesa 1")
        rule.tapExact("Cobrar")
        rule.tapExact("Cobrar todo")
        rule.tapExact("Carla Mena")
        rule.tapExact("Cobrar (sin recibo)")
        rule.waitFor("Factura SRI 001-001-000000001 autorizada")

        // Only an invoice tied to an order is taken, which passes over the one made by the pruebas
        // test.
        val invoice = rule.vm.sriInvoices.value.first { it.orderId.isNotBlank() }
        val key = invoice.accessKey
        // Sums the first 48 digits read right to left with weights 2 to 7 repeating: the rightmost
        // times 2, the next times 3, up to 7, then 2 again.
        val sum = key.dropLast(1).reversed().withIndex().sumOf { (i, c) -> (c - '0') * (2 + i % 6) }
        assertTrue(key.matches(Regex("\\d{49}")))
        // The digit is 11 minus the remainder, with 11 read as 0 and 10 as 1. A sum of 300 leaves
        // 300 % 11 = 3, so the digit must be 8.
        assertEquals((11 - sum % 11).let { if (it == 11) 0 else if (it == 10) 1 else it }, key.last() - '0')
        // Prices include IVA: the total 12.3 is 8.5 + 3.8, split into a 10.7 base and 1.6 of IVA.
        // The doubles are compared exactly, so they must already be rounded to cents.
        assertEquals(listOf(12.3, 10.7, 1.6), listOf(invoice.total, invoice.subtotal, invoice.iva))
        assertEquals("Carla Mena", invoice.buyerName)

        rule.tapExact("Volver")
        sriSettings()
        newest("RIDE PDF")
        rule.waitFor("RIDE descargado")
        newest("XML")
        rule.waitFor("XML descargado")
        val downloads = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiRestaurante")
        assertEquals("%PDF", File(downloads, "RIDE_001-001-000000001.pdf").readText().take(4))
        val xml = File(downloads, "Factura_001-001-000000001.xml").readText()
        assertTrue(xml.contains("<claveAcceso>$key</claveAcceso>"))
        // Encebollado's base of 3.30 carries 0.495 of IVA, rounded half up as money is.
        assertTrue(xml.contains("<baseImponible>3.30</baseImponible><valor>0.50</valor>"))
        newest("Reenviar factura por correo")
        rule.waitFor("Factura enviada a carla@correo.example")
        // The last mail in the outbox must be the resend, addressed to the customer's e-mail saved
        // earlier.
        assertEquals("carla@correo.example", Sri.outbox.last().to)
        rule.click("Pausar facturación SRI")
        rule.waitFor("Facturación SRI pausada")
    }
}
