/*
 * Checks commercial mode against the Firebase Auth, Firestore and Messaging instances the app uses
 * under test: registering a restaurant, private restaurant codes, creating, disabling and deleting
 * staff accounts, device push tokens, messages between roles and the super-admin console. The
 * CommercialMode rule wraps the activity rule, so the activity starts already in commercial mode.
 * Sign-ins and sign-outs are chained within each test, and assertions read both the view model and
 * Firestore documents directly, such as the platformEvents log that event queries.
 */
package com.oblavan.app.ui

import com.oblavan.app.CommercialMode
import com.oblavan.app.MainActivity
import com.oblavan.app.activateDemoAccess
import com.oblavan.app.click
import com.oblavan.app.clickExact
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.UserRole
import com.oblavan.app.onMain
import com.oblavan.app.register
import com.oblavan.app.registerForm
import com.oblavan.app.retype
import com.oblavan.app.signIn
import com.oblavan.app.tapExact
import com.oblavan.app.type
import com.oblavan.app.vm
import com.oblavan.app.waitFor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Commercial mode on the backend's replacement (stubs/backend): accounts, restaurants and the platform. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CommercialBackendTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the activity rule launches
     * MainActivity, and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val commercial = CommercialMode()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = rule.waitFor(text)

    /**
     * The pending message is cleared before signing out, so a message left from the previous step
     * does not match the next text check.
     */
    private fun signOut() = rule.onMain { clearMessage(); signOut() }

    /** The Super Admin's activity log line of this type about this user. */
    private fun event(type: String, uid: String) = FirebaseFirestore.getInstance().collection("platformEvents")
        .whereEqualTo("userUid", uid).get().result.documents.single { it.getString("type") == type }

    private fun demoAdmin() {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "demo01", "12345")
        // The onboarding guide appears after the admin signs in, and skipping it lands on the
        // dashboard.
        rule.click("Saltar guía")
    }

    @Test fun registeredRestaurantSignsInAgain() {
        rule.register("Cevichería Ñuñoa", "lucia", "clave123", "secreto1")
        shows("Reporte del día")
        // The restaurant code comes from the name, lower-cased, with accents dropped and the space
        // turned into a hyphen: "Cevichería Ñuñoa" gives "cevicheria-nunoa".
        assertEquals("cevicheria-nunoa", rule.vm.registrationRestaurantCode.value)
        val registered = event("RESTAURANT_REGISTERED", rule.vm.session.value!!.uid)
        // Maps each field name to the event's string value, so code, name and role must match in
        // this order.
        assertEquals(listOf("cevicheria-nunoa", "Cevichería Ñuñoa", "ADMIN"), listOf("restaurantCode", "restaurantName", "userRole").map(registered::getString))
        signOut()
        // The fourth argument is the private restaurant code, which must match the one chosen at
        // registration.
        rule.signIn("Administrador", "lucia", "clave123", "secreto1")
        shows("Bienvenido al Panel Admin")
        assertEquals("Cevichería Ñuñoa", rule.vm.restaurantProfile.value.name)
    }

    @Test fun registrationWithATakenAdminNameIsRefused() {
        // registerForm fills the form without expecting success; "demo01" is already the demo
        // admin's username.
        rule.registerForm("Otro Local", "demo01", "clave123", "secreto1")
        shows("Ese usuario ya existe")
    }

    @Test fun demoAdminNeedsItsPrivateCode() {
        rule.activateDemoAccess()
        // The wrong private code is refused; the same field is then retyped and submitted, and the
        // sign-in succeeds.
        rule.signIn("Administrador", "demo01", "12345", "abcd")
        shows("El código privado del restaurante no es correcto")
        rule.retype("Código privado del restaurante", "demo")
        rule.click("Ingresar al panel")
        shows("Bienvenido al Panel Admin")
    }

    @Test fun adminCreatesDisablesAndDeletesAMesero() {
        demoAdmin()
        rule.onMain { createUser("mesero2", "Pedro Mesero", UserRole.STAFF, "4321") }
        shows("Usuario creado")
        signOut()
        // A waiter names the restaurant by its code "demo" when signing in.
        rule.signIn("Mesero", "mesero2", "4321", restaurantCode = "demo")
        shows("Bienvenido, Pedro Mesero")
        signOut()
        rule.signIn("Administrador", "demo01", "12345")
        // The users list fills in again after the new sign-in, so the test waits up to 10 s for
        // the new waiter before reading its uid.
        rule.waitUntil(10_000) { rule.vm.users.value.any { it.username == "mesero2" } }
        val mesero = rule.vm.users.value.first { it.username == "mesero2" }
        val created = event("USER_CREATED", mesero.uid)
        // The creation event records the restaurant code, the restaurant name and the role the
        // user was created with.
        assertEquals(listOf("demo", "Restaurante Demo", "STAFF"), listOf("restaurantCode", "restaurantName", "userRole").map(created::getString))
        rule.onMain { setUserEnabled(mesero, false) }
        shows("Acceso actualizado")
        signOut()
        rule.signIn("Mesero", "mesero2", "4321", restaurantCode = "demo")
        shows("El acceso de este usuario está deshabilitado")
        rule.onMain { clearMessage() }
        // After the disabled waiter is refused, the message is cleared and "Atrás" leaves the
        // waiter's login before the admin signs in again.
        rule.click("Atrás")
        rule.signIn("Administrador", "demo01", "12345")
        rule.onMain { deleteUser(mesero) }
        rule.waitUntil(10_000) { rule.vm.users.value.none { it.username == "mesero2" } }
        signOut()
        rule.signIn("Mesero", "mesero2", "4321", restaurantCode = "demo")
        // After deletion, sign-in must produce some message and no session; the test does not
        // check the exact wording.
        rule.waitUntil(10_000) { rule.vm.message.value.orEmpty().isNotBlank() }
        assertEquals(null, rule.vm.session.value)
    }

    @Test fun signInsStoreThisDevicesPushToken() {
        rule.activateDemoAccess()
        rule.signIn("Mesero", "meserodemo01", "12345")
        shows("Bienvenido")
        val db = FirebaseFirestore.getInstance()
        fun tokens(owner: DocumentReference) = owner.collection("tokens").get().result.documents.map { it.getString("token") }
        // The device's messaging token must be stored in two places: under this user's
        // deviceTokens entry for the restaurant, and under the super admin's entry
        // "superadmin-local".
        val token = FirebaseMessaging.getInstance().token.result
        assertTrue(token in tokens(db.collection("restaurants").document("demo-restaurant").collection("deviceTokens").document(rule.vm.session.value!!.uid)))
        assertTrue(token in tokens(db.collection("superAdminDeviceTokens").document("superadmin-local")))
    }

    @Test fun nameChangeApprovedAndChatSeenByTheAdmin() {
        rule.activateDemoAccess()
        rule.signIn("Mesero", "meserodemo01", "12345")
        rule.onMain { requestName("Carlos Mesero") }
        shows("Solicitud enviada al Administrador")
        rule.click("Chat")
        rule.type("Escribe un mensaje…", "Mesa 3 lista")
        rule.clickExact("Enviar")
        signOut()
        rule.signIn("Administrador", "demo01", "12345")
        rule.click("Saltar guía")
        rule.click("Notas y solicitudes")
        shows("Nombre solicitado: Carlos Mesero")
        rule.click("Aprobar")
        shows("Solicitud aprobada")
        // The approved name reaches the users list asynchronously, so the test polls before
        // leaving the screen.
        rule.waitUntil(10_000) { rule.vm.users.value.any { it.displayName == "Carlos Mesero" } }
        rule.onMain { clearMessage() }
        rule.tapExact("Volver")
        rule.click("Chat")
        // The chat must show the message the waiter sent before signing out.
        shows("Mesa 3 lista")
    }

    @Test fun superAdminTogglesAUserAndRecordsAPaidLicence() {
        rule.activateDemoAccess()
        rule.signIn("Administrador", "superadmin01", "clave-segura-2025")
        rule.click("Usuarios")
        rule.type("Buscar usuario, local o rol", "meserodemo01")
        rule.click("Desactivar")
        // Deactivation is checked in platformUsers, where it lands asynchronously; "Activar" then
        // has to restore the user.
        rule.waitUntil(10_000) { rule.vm.platformUsers.value.single { it.username == "meserodemo01" }.active.not() }
        rule.click("Activar")
        rule.waitUntil(10_000) { rule.vm.platformUsers.value.single { it.username == "meserodemo01" }.active }
        rule.click("Restaurantes")
        rule.click("Restaurante Demo")
        // tapExact picks the licence state chip "Active" by its exact text.
        rule.tapExact("Active")
        rule.type("Importe recibido USD", "29.99")
        rule.type("Referencia o comprobante", "TRX-0042")
        rule.click("Guardar licencia")
        shows("Servicio activado manualmente")
        rule.click("Pagos")
        shows("$29.99")
        shows("Proveedor: Manual")
        // After the manual payment of 29.99, the demo restaurant's licence status reads ACTIVE.
        assertEquals(LicenseStatus.ACTIVE, rule.vm.restaurantAccounts.value.single { it.isDemo }.license.status)
    }
}
