package com.oblavan.app.service

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.oblavan.app.data.TenantPaths
import com.oblavan.app.data.TenantSession
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GoogleDriveBackupServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val admin = UserProfile(uid = "u1", username = "admin", role = UserRole.ADMIN)

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Before fun signedInRestaurant() {
        DriveServer.start()
        DriveServer.files.clear()
        TenantStore(app).save(TenantSession("u1", "r1", "C1", "La Cevichería"))
    }

    @Test fun dataBackupGoesToTheHiddenAppFolder() {
        val restaurant = TenantPaths.restaurant(FirebaseFirestore.getInstance(), "r1")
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
        assertEquals(DriveUploadResult(file.id, file.name, true, sha256(file.bytes)), result)
    }

    @Test fun reportsGoToOneFolderOfTheRestaurant() = runBlocking {
        val report = File(app.cacheDir, "MiRestaurante_Cierre.pdf").apply { writeBytes("%PDF-1.4 cierre".toByteArray()) }
        val service = GoogleDriveBackupService(app)
        val result = service.backupReport(admin, Uri.fromFile(report), "token")
        service.backupReport(admin, Uri.fromFile(report), "token")
        // The folder is created by the first upload and found by the second.
        val (folder, upload) = DriveServer.files
        assertEquals(3, DriveServer.files.size)
        assertEquals("MiRestaurante - La Cevichería", folder.name)
        assertEquals(listOf(folder.id), upload.parents)
        assertArrayEquals(report.readBytes(), upload.bytes)
        assertEquals(DriveUploadResult(upload.id, "MiRestaurante_Cierre.pdf", false, sha256(report.readBytes())), result)
    }
}
