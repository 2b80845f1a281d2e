/*
 * Tests the data layer with no screen: sign-in per panel, the remembered session, the Super
 * Admin's forced password change, tenant selection, demo licences, saved plans and Google Play
 * billing. Most tests use the demo seed users. Tests that set AppConfig.demoMode to false seed
 * FirebaseAuth accounts and Firestore documents themselves and take the commercial path.
 * Repositories are rebuilt as new instances mid-test to show what persists between them. The
 * @After step restores demo mode and signs out of Firebase, so no test carries its mode or account
 * into the next.
 */
package com.oblavan.app.data

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.oblavan.app.model.LicenseStatus
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserRole
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AuthAndSubscriptionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val auth = AuthRepository(context)

    @After fun demoModeBack() {
        AppConfig.demoMode = true
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Runs the suspend call to its end and returns the message of what it threw, or null when it
     * returned normally.
     */
    private fun failure(block: suspend () -> Any?): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test fun demoSeedUsersSignInPerRole() = runBlocking {
        assertEquals(UserRole.ADMIN, auth.signInAdmin("demo01", "12345").role)
        assertEquals(UserRole.STAFF, auth.signIn("meserodemo01", "12345").role)
        assertEquals(UserRole.DELIVERY, auth.signIn("deliverydemo01", "12345").role)
        assertEquals("demo-restaurant", TenantStore(context).current()?.restaurantId)
        // The Super Admin's user name is matched after trimming and regardless of case, and
        // signing in as it switches the tenant to the platform owner.
        assertEquals(UserRole.SUPER_ADMIN, auth.signInSuperAdmin(" SuperAdmin01 ", "12345").role)
        assertEquals("platform-owner", TenantStore(context).current()?.restaurantId)
        assertEquals("Usuario o contraseña incorrectos", failure { auth.signIn("demo01", "1234") })
        // A staff user with the right password is still refused by the Admin panel.
        assertEquals("El usuario no corresponde al panel Admin", failure { auth.signInAdmin("meserodemo01", "12345") })
    }

    @Test fun superAdminMustReplaceTheTemporaryPassword() = runBlocking {
        val store = LocalStore(context)
        val superAdmin = auth.signInSuperAdmin("superadmin01", "12345")
        // The seeded temporary password must be replaced. A new one under 8 characters, or a wrong
        // current one, is refused, and once it is replaced the old one no longer signs in.
        assertTrue(store.requiresSuperAdminPasswordChange(superAdmin))
        assertEquals("La nueva contraseña debe tener al menos 8 caracteres", failure { auth.changeSuperAdminPassword("12345", "1234567") })
        assertEquals("La contraseña actual no es correcta", failure { auth.changeSuperAdminPassword("54321", "clave-segura") })
        auth.changeSuperAdminPassword("12345", "clave-segura")
        assertFalse(store.requiresSuperAdminPasswordChange(superAdmin))
        assertEquals("Usuario o contraseña incorrectos", failure { auth.signInSuperAdmin("superadmin01", "12345") })
        assertEquals(UserRole.SUPER_ADMIN, auth.signInSuperAdmin("superadmin01", "clave-segura").role)
        // An install upgraded before its V12 step ran keeps the replaced password.
        context.getSharedPreferences(LocalStore.PREFS_NAME, Context.MODE_PRIVATE).edit().remove("v12_access_migrated").commit()
        LocalStore(context)
        assertEquals(UserRole.SUPER_ADMIN, auth.signInSuperAdmin("superadmin01", "clave-segura").role)
    }

    @Test fun rememberedSessionIsRestoredUntilSignOut() = runBlocking {
        // A new AuthRepository restores the remembered profile, so it is read from storage and not
        // from this instance; signOut clears both the profile and the tenant.
        auth.setRememberedSession(auth.signIn("meserodemo01", "12345"), remember = true)
        assertEquals("staff-demo", AuthRepository(context).restoreRememberedProfile()?.uid)
        auth.signOut()
        assertNull(AuthRepository(context).restoreRememberedProfile())
        assertNull(TenantStore(context).current())
    }

    @Test fun rememberedSuperAdminIsNotRestoredOnceDisabled() = runBlocking {
        AppConfig.demoMode = false
        // The account carries the superAdmin claim, and its password is derived by
        // superAdminFirebasePassword from the plain password the sign-in below is given.
        FirebaseAuth.getInstance().addAccount("uid-owner", "superadmin01@superadmin.example", AuthRepository.superAdminFirebasePassword("clave-segura"), mapOf("superAdmin" to true))
        val owner = FirebaseFirestore.getInstance().collection("users").document("uid-owner")
        owner.set(mapOf("username" to "superadmin01", "role" to "SUPER_ADMIN", "mustChangePassword" to false))
        auth.setRememberedSession(auth.signInSuperAdmin("superadmin01", "clave-segura"), remember = true)
        assertEquals("uid-owner", AuthRepository(context).restoreRememberedProfile()?.uid)
        // Restoring reads the profile again: once the document is marked inactive, the remembered
        // Super Admin is no longer returned.
        owner.update(mapOf("active" to false))
        assertNull(AuthRepository(context).restoreRememberedProfile())
    }

    @Test fun commercialSignInReadsProfileAndTenant() = runBlocking {
        AppConfig.demoMode = false
        val uid = "uid-mesero"
        // The email joins restaurant code and user, and the password goes through
        // firebasePassword; the sign-in below must derive the same pair from its padded input.
        FirebaseAuth.getInstance().addAccount(uid, "ceviche01.mesero@cuentas.example", AuthRepository.firebasePassword("4321"))
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document(uid).set(mapOf(
            "username" to "mesero", "displayName" to "Mesero Uno", "role" to "STAFF",
            "restaurantId" to "rest-1", "restaurantCode" to "ceviche01"
        ))
        db.collection("restaurants").document("rest-1").set(mapOf("name" to "Cevichería"))
        // "Ceviche01.Mesero" is read as restaurant code "ceviche01" and user "mesero".
        val profile = auth.signIn(" Ceviche01.Mesero ", " 4321 ")
        assertEquals(UserRole.STAFF to "Mesero Uno", profile.role to profile.displayName)
        // The tenant comes from the profile's restaurantId and restaurantCode and from the
        // restaurant document's name.
        assertEquals(TenantSession(uid, "rest-1", "ceviche01", "Cevichería"), TenantStore(context).current())
        // While the backend is off, its calls fail with its own message.
        assertEquals("El backend comercial todavía no está configurado", failure { BackendApi.call("recordLoginEvent") })
        // In commercial mode, a plain user name without its restaurant code is refused.
        assertEquals("Ingresa tu acceso como código.usuario (ejemplo: ceviche01.mesero)", failure { auth.signIn("mesero", "4321") })
    }

    @Test fun demoAccessRunsSixHoursThenSuspends() = runBlocking {
        val subscriptions = SubscriptionRepository(context)
        val admin = auth.signInAdmin("demo01", "12345")
        subscriptions.start(admin)
        // The seeded demo licence denies access until activateDemoAccess runs.
        assertFalse(subscriptions.currentLicense.value!!.allowsAccess())
        subscriptions.activateDemoAccess("demo-restaurant")
        subscriptions.start(admin)
        val trial = subscriptions.currentLicense.value!!
        assertTrue(trial.allowsAccess())
        // 21,600,000 ms is 6 × 60 × 60 × 1000, the six hours of demo access.
        assertEquals(21_600_000L, trial.currentPeriodEnd - trial.currentPeriodStart)
        // The six hours have passed by the next session start.
        val store = LocalSubscriptionStore(context)
        // Every saved restaurant gets a period ending 1 ms after the epoch, so the period has long
        // expired when the session is prepared again.
        store.saveRestaurants(store.loadRestaurants().map { it.copy(license = it.license.copy(currentPeriodEnd = 1L)) })
        subscriptions.prepareDemoSession()
        subscriptions.start(admin)
        val license = subscriptions.currentLicense.value!!
        assertEquals(LicenseStatus.SUSPENDED to false, license.status to license.allowsAccess())
    }

    @Test fun savedPlanIsKept() = runBlocking {
        // Three separate repositories are used, and the price saved through one is read back by
        // the third after start, so it is persisted.
        val premium = SubscriptionRepository(context).plans.value.first { it.id == SubscriptionPlan.PREMIUM }
        SubscriptionRepository(context).savePlan(premium.copy(monthlyPrice = 41.5))
        val plans = SubscriptionRepository(context).apply { start(auth.signIn("superadmin01", "12345")) }.plans.value
        assertEquals(41.5, plans.first { it.id == SubscriptionPlan.PREMIUM }.monthlyPrice, 0.0)
    }

    @Test fun playBillingReportsNoPurchase() {
        AppConfig.demoMode = false
        val purchases = mutableListOf<GooglePlayPurchase>()
        val messages = mutableListOf<String>()
        val billing = GooglePlayBillingManager(context, { purchases += it }, { messages += it })
        billing.start()
        ShadowLooper.idleMainLooper()
        // After start and one idle of the main looper the manager is still not ready, so a
        // purchase is refused with the connecting message and no purchase is reported.
        billing.syncOwnedPurchases(notify = true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("Google Play todavía está conectando. Inténtalo nuevamente", billing.launchPurchase(activity, SubscriptionPlan.PREMIUM, "rest-1"))
        assertFalse(billing.ready.value)
        assertTrue(purchases.isEmpty())
    }
}
