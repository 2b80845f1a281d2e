/*
 * Tests GoogleDriveBackupService and the view-model flow that sends a sales PDF to Drive, using
 * DriveServer's recorded files. The data backup reads the restaurant's Firestore documents into
 * one JSON file in the app-data folder. Reports go into a per-restaurant folder that the first
 * upload creates and later uploads reuse. Each test starts from a cleared file list and a saved
 * tenant session for restaurant r1, and the @After method restores demo mode and signs out.
 */
package com.oblavan.app.service

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblavan.app.MainViewModel
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.TenantPaths
import com.oblavan.app.data.TenantSession
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import drive.DriveServer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GoogleDriveBackupServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val admin = UserProfile(uid = "u1", username = "admin", role = UserRole.ADMIN)

    /**
     * Lowercase hex SHA-256, matched against the checksum in each DriveUploadResult.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Before fun signedInRestaurant() {
        DriveServer.start()
        // Cleared so each test's destructuring sees only its own files.
        DriveServer.files.clear()
        TenantStore(app).save(TenantSession("u1", "r1", "C1", "La Cevichería"))
    }

    @After fun demoModeBack() {
        // Demo mode is the default the other test classes expect.
        AppConfig.demoMode = true
        FirebaseAuth.getInstance().signOut()
        // One store per process: the Super Admin's user list in later tests stays as theirs.
        FirebaseFirestore.getInstance().collection("users").document("u1").delete()
    }

    @Test fun dataBackupGoesToTheHiddenAppFolder() {
        val restaurant = TenantPaths.restaurant(FirebaseFirestore.getInstance(), "r1")
        // A restaurant document and one menu item give the snapshot something to read.
        restaurant.set(mapOf("name" to "La Cevichería"))
        restaurant.collection("menu").document("p1").set(mapOf("name" to "Ceviche", "price" to 8.0))
        val backup = CoroutineScope(Dispatchers.IO).async { GoogleDriveBackupService(app).backupRestaurantData(admin, "token") }
        // The collections are read through snapshot listeners, which answer on the main looper.
        while (!backup.isCompleted) ShadowLooper.idleMainLooper()
        val result = runBlocking { backup.await() }
        val file = DriveServer.files.single()
        assertEquals(listOf("appDataFolder"), file.parents)
        val snapshot = JSONObject(String(file.bytes))
        assertEquals("La Cevichería", snapshot.getJSONObject("restaurant").getString("name"))
        assertEquals("Ceviche", snapshot.getJSONArray("menu").getJSONObject(0).getString("name"))
        // The third field is true for the data backup and false for a report upload.
        assertEquals(DriveUploadResult(file.id, file.name, true, sha256(file.bytes)), result)
    }

    @Test fun reportsGoToOneFolderOfTheRestaurant() = runBlocking {
        val report = File(app.cacheDir, "MiRestaurante_Cierre.pdf").apply { writeBytes("%PDF-1.4 cierre".toByteArray()) }
        val service = GoogleDriveBackupService(app)
        val result = service.backupReport(admin, Uri.fromFile(report), "token")
        service.backupReport(admin, Uri.fromFile(report), "token")
        // The folder is created by the first upload and found by the second.
        val (folder, upload) = DriveServer.files
        // Three files: the folder and two uploads. The destructuring above takes the folder and
        // the first upload.
        assertEquals(3, DriveServer.files.size)
        assertEquals("MiRestaurante - La Cevichería", folder.name)
        assertEquals(listOf(folder.id), upload.parents)
        assertArrayEquals(report.readBytes(), upload.bytes)
        assertEquals(DriveUploadResult(upload.id, "MiRestaurante_Cierre.pdf", false, sha256(report.readBytes())), result)
    }

    /** Commercial mode: the remembered Admin confirms with the fingerprint, downloads the day's sales PDF and continues with Drive. */
    @Test fun salesPdfFromReportsIsCopiedToTheRestaurantFolder() {
        AppConfig.demoMode = false
        // The Firebase account uses the password that AuthRepository derives from the PIN, so
        // signing in matches what the app computes.
        val password = AuthRepository.firebasePassword("clave-2025")
        FirebaseAuth.getInstance().addAccount("u1", "admin.admin@cuentas.example", password)
        FirebaseAuth.getInstance().signInWithEmailAndPassword("admin.admin@cuentas.example", password)
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document("u1").set(mapOf("username" to "admin", "role" to "ADMIN", "restaurantId" to "r1", "restaurantCode" to "ceviche01"))
        // An active licence whose period ends a day from now lets the admin in.
        db.collection("restaurants").document("r1").set(mapOf("name" to "La Cevichería", "licenseStatus" to "ACTIVE", "currentPeriodEnd" to System.currentTimeMillis() + 86_400_000))
        AuthRepository(app).setRememberedSession(admin, true)
        val vm = MainViewModel(app)
        // Up to 300 rounds of idling the main looper, sleeping 10 ms while busy, let the view
        // model's background work finish.
        fun settle() = repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (vm.busy.value) Thread.sleep(10) }
        settle()
        // The steps must run in this order: the biometric confirms the remembered admin, the
        // export writes the PDF, and the Drive authorization uploads it.
        listOf({ vm.completeSuperAdminBiometric() }, { vm.exportSales("daily") }, { vm.completeDriveAuthorization("token") }).forEach { it(); settle() }
        val (folder, upload) = DriveServer.files
        assertEquals("${upload.name} guardado en la carpeta del restaurante en Drive", vm.message.value)
        assertEquals(listOf(folder.id) to "application/pdf", upload.parents to upload.mimeType)
        assertTrue(upload.name.matches(Regex("MiRestaurante_Ventas_.*\\.pdf")))
        // The uploaded bytes must equal the PDF the view model kept as lastPdf.
        assertArrayEquals(app.contentResolver.openInputStream(vm.lastPdf.value!!)!!.use { it.readBytes() }, upload.bytes)
    }
}
