/*
 * Covers the waiter and delivery roles, the onboarding guide, plan purchase, the free plan with
 * its ad, and the super-admin console, mostly in demo mode. Demo access is activated only in some
 * tests; admin and superAdmin sign in directly, and superAdmin also completes the forced password
 * change. The last test turns AppConfig.demoMode off and seeds Firebase Auth and Firestore by
 * hand. For that reason demoModeBack restores demo mode and signs out after every test, so that
 * global state does not carry into the next one.
 */
package com.oblavan.app.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.oblavan.app.MainActivity
import com.oblavan.app.click
import com.oblavan.app.clickExact
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.OrderLine
import com.oblavan.app.onMain
import com.oblavan.app.retype
import com.oblavan.app.service.DeliveryLocationService
import com.oblavan.app.signIn
import com.oblavan.app.activateDemoAccess
import com.oblavan.app.tapExact
import com.oblavan.app.type
import com.oblavan.app.vm
import com.oblavan.app.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Staff, delivery, the restaurant's plans and the super-admin console, in demo mode unless a test says otherwise. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlatformScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun demoModeBack() {
        // AppConfig.demoMode is global, so it is set back to true after each test, whatever the
        // test changed.
        AppConfig.demoMode = true
        FirebaseAuth.getInstance().signOut()
    }

    private fun shows(text: String) = rule.waitFor(text)

    /** The demo admin past the onboarding guide. */
    private fun admin() {
        rule.signIn("Administrador", "demo01", "12345")
        // Skips the onboarding guide, so callers start on the dashboard.
        rule.click("Saltar guía")
    }

    /** The demo super admin with the temporary password replaced, on the console. */
    private fun superAdmin() {
        rule.signIn("Administrador", "superadmin01", "12345")
        // The first sign-in with the demo password asks for a new one, which must be at least 8
        // characters and typed twice.
        rule.type("Contraseña temporal", "12345")
        rule.type("Nueva contraseña · mínimo 8 caracteres", "clave-segura-2025")
        rule.type("Confirmar nueva contraseña", "clave-segura-2025")
        rule.click("Cambiar contraseña e ingresar")
    }

    @Test fun staffServesItsOwnTableOnly() {
        rule.activateDemoAccess()
        admin()
        rule.onMain { saveProduct(MenuProduct(name = "Ceviche", price = 8.5)) }
        rule.tapExact("Mesas")
        rule.tapExact("Mesa 1")
        // Picks "Mesero Demo" on Mesa 1 before ordering; Mesa 2 is ordered without that step.
        rule.clickExact("Mesero Demo")
        rule.tapExact("Ceviche")
        rule.tapExact("Enviar pedido")
        shows("Pedido enviado a cocina: Mesa 1")
        rule.tapExact("Mesa 2")
        rule.tapExact("Ceviche")
        rule.tapExact("Enviar pedido")
        shows("Pedido enviado a cocina: Mesa 2")
        rule.onMain { signOut() }
        rule.signIn("Mesero", "meserodemo01", "12345")
        rule.click("Mesa 1")
        rule.tapExact("Mesa 1")
        rule.tapExact("Modificar")
        rule.tapExact("Ceviche")
        rule.tapExact("Guardar cambios")
        shows("Pedido de la Mesa 1 actualizado")
        // The waiter sees neither Mesa 2 nor the "+ Mesa" button.
        rule.onAllNodesWithText("Mesa 2", substring = true).assertCountEquals(0)
        rule.onAllNodesWithText("+ Mesa").assertCountEquals(0)
        // Table 1 holds 1 + 1 = 2 Ceviches after the waiter's change.
        assertEquals(2, rule.vm.orders.value.single { it.tableNumber == 1 }.items.sumOf { it.qty })
    }

    @Test fun deliveryAcceptsAndDelivers() {
        rule.activateDemoAccess()
        admin()
        rule.onMain { openCash(20.0) }
        // Two Encebollado at 4.0 each make the 8.0 total of the delivery below.
        val line = OrderLine("p-1", "Encebollado", 2, 4.0)
        rule.onMain { saveDelivery(DeliveryAssignment(assignedUid = "delivery-demo", riderName = "Delivery Demo", clientName = "Lucía Torres", address = "Av. Loja 12-34", items = listOf(line), total = 8.0)) }
        shows("Delivery asignado")
        rule.onMain { clearMessage(); signOut() }
        rule.signIn("Delivery", "deliverydemo01", "12345")
        rule.click("Lucía Torres")
        rule.click("Navegar al destino")
        shows("Pedido aceptado. Recorrido GPS en tiempo real activo")
        // Accepting the order starts DeliveryLocationService, which the shadow application records
        // as the next started service.
        assertEquals(DeliveryLocationService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component?.className)
        rule.click("Entregado")
        shows("Pedido finalizado")
        // The finished delivery shows the 8.00 total.
        shows("Delivered · $8.00")
    }

    @Test fun onboardingGuideCompletes() {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "demo01", "12345")
        shows("PREMIUM · 24H")
        // Four taps on "Continuar" reach the plans step, and a fifth finishes the guide.
        repeat(4) { rule.click("Continuar") }
        shows("Premium · Popular")
        rule.click("Continuar")
        rule.onAllNodesWithText("Saltar guía").assertCountEquals(0)
        assertFalse(rule.vm.onboardingRequired.value)
        shows("Accesos rápidos")
    }

    @Test fun googlePlayPurchaseEndsUnpaid() {
        rule.signIn("Administrador", "demo01", "12345")
        rule.click("Comprar o cambiar plan")
        rule.click("Premium · Popular")
        rule.click("Continuar con Google Play")
        shows("Instala la aplicación desde una pista de prueba de Google Play para probar el pago")
        // With no demo access and a purchase that cannot go through, the current licence does not
        // allow access.
        assertFalse(rule.vm.currentLicense.value!!.allowsAccess())
    }

    @Test fun freePlanShowsTheDailyReportWithTheAd() {
        superAdmin()
        rule.click("Restaurante Demo")
        rule.click("Activar Demo por 6 horas")
        rule.click("Restaurante Demo")
        // The plan's chip comes before the licence state's.
        rule.onAllNodesWithText("Free")[0].performClick()
        // The licence state is set to Trial while the plan stays on Free.
        rule.clickExact("Trial")
        rule.click("Guardar licencia")
        shows("Servicio activado manualmente")
        rule.click("Cerrar sesión")
        admin()
        shows("Reporte del día")
        shows("Guardar reporte diario en PDF")
        // Walks the view tree recursively; any AdView at any depth counts.
        fun ad(view: View): Boolean = view is AdView || (view is ViewGroup && view.children.any(::ad))
        assertTrue(ad(rule.activity.window.decorView))
        rule.click("Ver planes y desbloquear funciones")
        rule.click("Continuar con Google Play")
        shows("Instala la aplicación desde una pista de prueba de Google Play")
        rule.click("Ahora no")
        // "Ahora no" closes the purchase prompt, so its button is gone.
        rule.onAllNodesWithText("Continuar con Google Play").assertCountEquals(0)
    }

    @Test fun superAdminEditsAPlanAndGrantsFreeAccess() {
        superAdmin()
        rule.click("Planes")
        rule.click("Premium")
        rule.retype("Precio referencial USD", "39.99")
        rule.clickExact("Guardar")
        shows("Plan Premium actualizado")
        // The edited price shows on the plan list.
        shows("$39.99")
        rule.click("Restaurantes")
        rule.click("Restaurante Demo")
        rule.click("Acceso sin costo")
        shows("Servicio habilitado sin costo por 30 días")
        // The demo holds a single restaurant account, and free access sets its licence to TRIAL.
        assertEquals(LicenseStatus.TRIAL, rule.vm.restaurantAccounts.value.single().license.status)
    }

    /** Platform users come from the commercial store; enabling and PIN resets go to the backend, off here. */
    @Test fun superAdminTogglesAPlatformUserThroughTheBackend() {
        AppConfig.demoMode = false
        // The account has the superAdmin claim, and its password comes from
        // AuthRepository.superAdminFirebasePassword, applied to the same password the test types
        // to sign in.
        FirebaseAuth.getInstance().addAccount("sa-1", "superadmin01@superadmin.example", AuthRepository.superAdminFirebasePassword("clave-segura-2025"), mapOf("superAdmin" to true))
        val users = FirebaseFirestore.getInstance().collection("users")
        // mustChangePassword false skips the forced password change that superAdmin goes through.
        users.document("sa-1").set(mapOf("role" to "SUPER_ADMIN", "mustChangePassword" to false))
        // The one STAFF user that the console's Usuarios list shows.
        users.document("u-1").set(mapOf("username" to "mesero", "displayName" to "Mesero Uno", "role" to "STAFF", "restaurantCode" to "ceviche01", "active" to true))
        rule.signIn("Super Admin", "superadmin01", "clave-segura-2025")
        rule.click("Usuarios")
        rule.click("Desactivar")
        // With demo mode off and no commercial backend set up, deactivating the user ends in this
        // message.
        shows("El backend comercial todavía no está configurado")
        rule.click("Restablecer")
        // "123" has 3 digits, below the range of 5 to 12, so the PIN is refused with the range
        // message.
        rule.type("PIN temporal · 5 a 12 números", "123")
        rule.click("Cambiar PIN")
        shows("El PIN temporal debe tener entre 5 y 12 números")
    }
}
