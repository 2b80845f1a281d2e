/*
 * Drives MainActivity through its screens with the shared UI steps and checks that the expected
 * texts appear: the welcome screen, the licence screen a demo Admin meets while access is
 * suspended, the dashboard after the Super Admin activates demo access, a wrong-password message,
 * and the Mesero and Delivery homes.
 */
package com.oblavan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches by substring; on failure it lists every text then on the screen.
     */
    private fun shows(text: String) = rule.waitFor(text)

    @Test fun startShowsWelcome() {
        shows("Bienvenido a una nueva experiencia")
    }

    @Test fun demoAdminMeetsLicenceScreen() {
        rule.signIn("Administrador", "demo01", "12345")
        shows("Suscribirme con Google Play")
        shows("Comprar o cambiar plan")
    }

    @Test fun superAdminActivatesDemoThenAdminReachesDashboard() {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "demo01", "12345")
        shows("Accesos rápidos")
    }

    @Test fun wrongPasswordShowsMessage() {
        rule.signIn("Mesero", "meserodemo01", "99999")
        shows("Usuario o contraseña incorrectos")
    }

    @Test fun staffAndDeliveryReachTheirHomes() {
        rule.activateDemoAccess()
        rule.signIn("Mesero", "meserodemo01", "12345")
        shows("Mis mesas asignadas")
        rule.click("Perfil y configuración")
        rule.click("Cerrar sesión")
        rule.signIn("Delivery", "deliverydemo01", "12345")
        shows("Pedidos asignados")
    }
}
