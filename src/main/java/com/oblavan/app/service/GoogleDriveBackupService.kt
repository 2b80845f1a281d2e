package com.oblavan.app.service

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.oblavan.app.data.TenantPaths
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.AccountRequest
import com.oblavan.app.model.AdminNote
import com.oblavan.app.model.BusinessExpense
import com.oblavan.app.model.CashRegisterState
import com.oblavan.app.model.DailyClosure
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.RestaurantCustomer
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.RestaurantProfile
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.UserProfile
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copies the restaurant's data (a JSON snapshot of its tenant documents, into Drive's hidden
 * appDataFolder) and its reports (into a visible folder of the restaurant) to the administrator's
 * Drive through the REST API. The token comes from DriveAuthorizationCoordinator and is never stored.
 */
class GoogleDriveBackupService(private val context: Context) {
    /** Drive's address; the `oblavan.drive.url` property points a run at another server. */
    var baseUrl: String = System.getProperty("oblavan.drive.url") ?: "https://www.googleapis.com"

    suspend fun backupRestaurantData(profile: UserProfile, accessToken: String): DriveUploadResult {
        val tenant = TenantStore(context).requireFor(profile.uid)
        val restaurant = TenantPaths.restaurant(FirebaseFirestore.getInstance(), tenant.restaurantId)
        val settings = restaurant.collection("settings")
        val snapshot = JSONObject().put("restaurantId", tenant.restaurantId).put("exportedAt", System.currentTimeMillis())
            .put("exportedBy", profile.username).put("restaurant", restaurant.get().awaitResult().json(RestaurantProfile::class.java))
            .put("printers", settings.document("printers").get().awaitResult().json(PrinterSettings::class.java))
            .put("cashRegister", settings.document("cashRegister").get().awaitResult().json(CashRegisterState::class.java))
        DATA_COLLECTIONS.forEach { (name, model) ->
            snapshot.put(name, JSONArray(restaurant.collection(name).documents().map { it.json(model) }))
        }
        return upload(accessToken, "MiRestaurante_Respaldo_${stamp()}.json", "application/json", snapshot.toString().toByteArray(), APP_DATA)
    }

    suspend fun backupReport(profile: UserProfile, reportUri: Uri, accessToken: String): DriveUploadResult {
        val tenant = TenantStore(context).requireFor(profile.uid)
        val resolver = context.contentResolver
        val bytes = withContext(Dispatchers.IO) {
            requireNotNull(resolver.openInputStream(reportUri)) { "No se pudo leer el reporte" }.use { it.readBytes() }
        }
        val name = resolver.query(reportUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: reportUri.lastPathSegment ?: "Reporte"
        val folder = restaurantFolder(accessToken, "MiRestaurante - ${tenant.restaurantName.ifBlank { tenant.restaurantId }}")
        return upload(accessToken, name, resolver.getType(reportUri) ?: "application/octet-stream", bytes, folder)
    }

    /** The document's fields, which RestaurantRepository names as the model's properties. */
    private fun DocumentSnapshot.json(model: Class<*>) =
        JSONObject(model.declaredFields.map { it.name }.associateWith { get(it) }.filterValues { it != null }).put("id", id)

    /** The collection's documents, from its first snapshot. */
    private suspend fun Query.documents(): List<DocumentSnapshot> = suspendCancellableCoroutine { cont ->
        lateinit var registration: ListenerRegistration
        registration = addSnapshotListener { snapshot, error ->
            registration.remove()
            if (!cont.isActive) return@addSnapshotListener
            if (snapshot != null) cont.resume(snapshot.documents) else cont.resumeWithException(error ?: IllegalStateException("No se pudieron leer los datos"))
        }
    }

    /** The restaurant's folder: found by name among the app's files, or created. */
    private suspend fun restaurantFolder(token: String, name: String): String {
        val query = "name = '${name.replace("\\", "\\\\").replace("'", "\\'")}' and mimeType = '$FOLDER' and trashed = false"
        val found = request(token, "GET", "/drive/v3/files?q=${URLEncoder.encode(query, "UTF-8")}&fields=files(id,name)", null, null).getJSONArray("files")
        if (found.length() > 0) return found.getJSONObject(0).getString("id")
        val folder = JSONObject().put("name", name).put("mimeType", FOLDER).toString().toByteArray()
        return request(token, "POST", "/drive/v3/files?fields=id", "application/json; charset=UTF-8", folder).getString("id")
    }

    /** Multipart upload: the metadata part, then the file's bytes. */
    private suspend fun upload(token: String, name: String, mimeType: String, bytes: ByteArray, parent: String): DriveUploadResult {
        val boundary = "oblavan${System.nanoTime()}"
        val metadata = JSONObject().put("name", name).put("parents", JSONArray().put(parent))
        val body = ByteArrayOutputStream().apply {
            write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n--$boundary\r\nContent-Type: $mimeType\r\n\r\n".toByteArray())
            write(bytes)
            write("\r\n--$boundary--\r\n".toByteArray())
        }.toByteArray()
        val file = request(token, "POST", "/upload/drive/v3/files?uploadType=multipart&fields=id,name", "multipart/related; boundary=$boundary", body)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return DriveUploadResult(file.getString("id"), file.optString("name", name), parent == APP_DATA, sha256)
    }

    private suspend fun request(token: String, method: String, path: String, contentType: String?, body: ByteArray?): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            check(code in 200..299) { "Google Drive no aceptó la copia (HTTP $code)" }
            JSONObject(connection.inputStream.use { String(it.readBytes()) })
        } finally {
            connection.disconnect()
        }
    }

    private fun stamp() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    private companion object {
        const val APP_DATA = "appDataFolder"
        const val FOLDER = "application/vnd.google-apps.folder"
        // The restaurant's collections under restaurants/{id}, with the model each document holds.
        val DATA_COLLECTIONS = listOf(
            "menu" to MenuProduct::class.java, "tables" to RestaurantTable::class.java, "orders" to RestaurantOrder::class.java,
            "notes" to AdminNote::class.java, "expenses" to BusinessExpense::class.java, "accountRequests" to AccountRequest::class.java,
            "deliveryAssignments" to DeliveryAssignment::class.java, "users" to UserProfile::class.java,
            "dailyClosures" to DailyClosure::class.java, "customers" to RestaurantCustomer::class.java
        )
    }
}
