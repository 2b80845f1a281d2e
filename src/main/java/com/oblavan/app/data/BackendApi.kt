/*
 * Sends JSON POST requests to the app's backend functions and turns the replies into Kotlin maps.
 * The suspend entry points pick an endpoint and, except callPublic, fetch a Firebase ID token on
 * the IO dispatcher, then all go through execute. execute wraps the payload as an action plus data
 * object, sets timeouts and headers, and either returns the reply's data object or throws its
 * error message. Image and certificate uploads are first read from a content Uri, shrunk or
 * size-checked, and sent as Base64 strings. Two recursive helper pairs convert between Kotlin
 * maps, lists and enums and org.json trees in each direction.
 */
package com.oblavan.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.oblavan.app.util.awaitResult
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

object BackendApi {
    private const val MAX_IMAGE_SIDE = 1200
    private const val MAX_SCREENSHOT_SIDE = 1400
    /**
     * Byte caps for the compressed WEBP produced by prepareImage, paired with the longest-side
     * limits for screenshots and menu photos.
     */
    private const val MAX_SCREENSHOT_BYTES = 768_000
    private const val MAX_MENU_AI_SIDE = 900
    private const val MAX_MENU_AI_BYTES = 460_800
    private const val MAX_RESPONSE_BYTES = 1_048_576
    private const val MAX_SRI_CERTIFICATE_BYTES = 2 * 1024 * 1024

    /**
     * Authenticated call to the commercial backend URL; throws before any network work when no
     * user is signed in or the token comes back null.
     */
    suspend fun call(action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        return withContext(Dispatchers.IO) {
            val user = FirebaseAuth.getInstance().currentUser
                ?: throw IllegalStateException("Debes iniciar sesión nuevamente")
            // Passing false lets Firebase return its cached ID token instead of forcing a refresh
            // on every call.
            val token = user.getIdToken(false).awaitResult().token
                ?: throw IllegalStateException("No se pudo comprobar la sesión")
            execute(AppConfig.commercialBackendUrl, action, data, token)
        }
    }

    /**
     * Same token flow as call, but targets the sibling operational-api function resolved by
     * endpointUrl.
     */
    suspend fun callOperational(action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        return withContext(Dispatchers.IO) {
            val user = FirebaseAuth.getInstance().currentUser
                ?: throw IllegalStateException("Debes iniciar sesión nuevamente")
            val token = user.getIdToken(false).awaitResult().token
                ?: throw IllegalStateException("No se pudo comprobar la sesión")
            execute(endpointUrl("operational-api"), action, data, token)
        }
    }

    /**
     * Sends no Authorization header, since execute only adds one for a non-blank token.
     */
    suspend fun callPublic(action: String, data: Map<String, Any?>): Map<String, Any?> {
        return withContext(Dispatchers.IO) {
            execute(AppConfig.commercialBackendUrl, action, data, null)
        }
    }

    /**
     * Blocking HTTP round trip, so callers run it inside withContext(Dispatchers.IO); throws
     * IllegalStateException for disabled config, unreadable JSON, non-2xx codes or ok=false
     * replies.
     */
    internal fun execute(endpoint: String, action: String, data: Map<String, Any?>, idToken: String?): Map<String, Any?> {
        if (!AppConfig.commercialBackendEnabled) throw IllegalStateException("El backend comercial todavía no está configurado")
        val body = JSONObject().apply { put("action", action); put("data", mapToJson(data)) }
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            // Image extraction and SRI actions get longer read timeouts (90 or 100 seconds) than
            // the 30-second default because the server does heavy work before replying.
            readTimeout = when (action) {
                "extractWhatsappOrderScreenshot" -> 90_000
                "extractMenuFromImages" -> 90_000
                "runSriConfigurationTest", "issueSriInvoice" -> 100_000
                "extractMenu" -> 90_000
                else -> 30_000
            }
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            if (!idToken.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $idToken")
            setRequestProperty("X-Client-Version", "11.17.3")
            val apiKey = "YOUR_SUPABASE_PUBLISHABLE_KEY"
            // The apikey header is only sent when the constant is non-blank.
            if (apiKey.isNotBlank()) setRequestProperty("apikey", apiKey)
        }
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Error responses carry their body on errorStream, so the error message can still be
            // parsed; a null stream becomes an empty body and then fails JSON parsing.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (responseBytes.size > MAX_RESPONSE_BYTES) throw IllegalArgumentException("La respuesta del servidor es demasiado grande")
            // Any parse failure is replaced by a generic Spanish message that differs only by
            // whether the status code was 2xx.
            val response = runCatching { JSONObject(responseBytes.toString(Charsets.UTF_8)) }.getOrElse {
                throw IllegalStateException(if (code in 200..299) "No se pudo procesar la respuesta" else "No se pudo completar la operación")
            }
            // A missing ok field counts as success, so a 2xx reply needs no ok flag; only an
            // explicit false or a non-2xx code fails.
            if (code !in 200..299 || !response.optBoolean("ok", true)) {
                // If an error object exists, its message is used even when blank, which then falls
                // to the generic text; the top-level message is read only when there is no error
                // object.
                val message = (response.optJSONObject("error")?.optString("message") ?: response.optString("message"))
                    .ifBlank { "No se pudo completar la operación" }
                throw IllegalStateException(message)
            }
            // A success reply without a data object yields an empty map rather than an error.
            return jsonToMap(response.optJSONObject("data") ?: JSONObject())
        } finally {
            connection.disconnect()
        }
    }

    // Other backend functions live next to the commercial API under the same base path.
    internal fun endpointUrl(functionName: String): String {
        // Drops trailing slashes and the last path segment, then appends the function name; for
        // example a/b/c/ becomes a/b/c, then a/b, giving a/b/menu-ai.
        return AppConfig.commercialBackendUrl.trimEnd('/').substringBeforeLast('/') +
            "/" + functionName
    }

    /**
     * Uses prepareImage defaults (1200 px side, 5 MB cap, quality 86) and sends the given action
     * through call, always labelled as WEBP.
     */
    suspend fun uploadImage(context: Context, action: String, uri: Uri): Map<String, Any?> {
        return withContext(Dispatchers.IO) {
            val bytes = prepareImage(context, uri)
            call(action, mapOf(
                "contentBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                "contentType" to "image/webp",
                "extension" to "webp"
            ))
        }
    }

    /**
     * Authenticated call routed to the menu-ai function instead of the commercial backend.
     */
    internal suspend fun callMenuAi(action: String, data: Map<String, Any?>): Map<String, Any?> {
        return withContext(Dispatchers.IO) {
            val user = FirebaseAuth.getInstance().currentUser
                ?: throw IllegalStateException("Debes iniciar sesión nuevamente")
            val token = user.getIdToken(false).awaitResult().token
                ?: throw IllegalStateException("No se pudo comprobar la sesión")
            execute(endpointUrl("menu-ai"), action, data, token)
        }
    }

    suspend fun uploadMenuProductImage(context: Context, productId: String, uri: Uri): Map<String, Any?> {
        return withContext(Dispatchers.IO) {
            // Checked before decoding, so a blank id fails without reading the image.
            if (productId.isBlank()) throw IllegalArgumentException("Guarda el producto antes de agregar su foto")
            val bytes = prepareImage(
                context = context,
                uri = uri,
                maxSide = 1024,
                maxBytes = 900 * 1024,
                initialQuality = 82
            )
            callMenuAi("uploadProductPhoto", mapOf(
                "productId" to productId,
                "contentBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                "contentType" to "image/webp"
            ))
        }
    }

    /**
     * All images are decoded and compressed before the token is requested, so a bad photo fails
     * without any network access.
     */
    suspend fun extractMenuFromImages(context: Context, uris: List<Uri>): Map<String, Any?> = withContext(Dispatchers.IO) {
        if (uris.isEmpty()) throw IllegalArgumentException("Selecciona al menos una foto del menú")
        if (uris.size > 5) throw IllegalArgumentException("Puedes analizar máximo 5 fotos a la vez")
        val images = uris.map { uri ->
            val bytes = prepareImage(
                context = context,
                uri = uri,
                maxSide = MAX_MENU_AI_SIDE,
                maxBytes = MAX_MENU_AI_BYTES,
                initialQuality = 78
            )
            mapOf(
                "contentBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                "contentType" to "image/webp"
            )
        }
        val user = FirebaseAuth.getInstance().currentUser
            ?: throw IllegalStateException("Debes iniciar sesión nuevamente")
        val token = user.getIdToken(false).awaitResult().token
            ?: throw IllegalStateException("No se pudo comprobar la sesión")
        // Sent as action extractMenu, which gets a 90-second read timeout in execute.
        execute(endpointUrl("menu-ai"), "extractMenu", mapOf("images" to images), token)
    }

    /**
     * Screenshots allow a larger side and byte cap than menu photos, since five compression
     * attempts run from quality 82 down to 50.
     */
    suspend fun extractWhatsappOrderFromImage(context: Context, uri: Uri): Map<String, Any?> =
        withContext(Dispatchers.IO) {
            val bytes = prepareImage(
                context = context,
                uri = uri,
                maxSide = MAX_SCREENSHOT_SIDE,
                maxBytes = MAX_SCREENSHOT_BYTES,
                initialQuality = 82
            )
            call("extractWhatsappOrderScreenshot", mapOf(
                "contentBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                "contentType" to "image/webp"
            ))
        }

    suspend fun uploadSriCertificate(
        context: Context,
        uri: Uri,
        password: String
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        if (password.isEmpty()) throw IllegalArgumentException("Ingresa la contraseña de la firma electrónica")
        if (password.length > 200) throw IllegalArgumentException("La contraseña de la firma electrónica es demasiado larga")
        // A blank name falls back to firma.p12, so a file with no resolvable name passes the
        // extension check below.
        val displayName = displayName(context, uri).ifBlank { "firma.p12" }
        val extension = displayName.substringAfterLast('.', "").lowercase()
        if (extension != "p12" && extension != "pfx") {
            throw IllegalArgumentException("Selecciona una firma electrónica .p12 o .pfx")
        }
        // Reads in chunks and aborts as soon as the buffered total passes 2 MB, so an oversized
        // file is never fully loaded; use closes the stream even on that throw.
        val bytes = context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalArgumentException("No se pudo leer la firma electrónica")
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                if (output.size() > MAX_SRI_CERTIFICATE_BYTES) {
                    throw IllegalArgumentException("La firma electrónica debe pesar menos de 2 MB")
                }
            }
            output.toByteArray()
        }
        if (bytes.isEmpty()) throw IllegalArgumentException("La firma electrónica está vacía")
        // The password travels in the request body alongside the Base64 file, and the file name is
        // cut to 120 characters.
        call("uploadSriCertificate", mapOf(
            "fileName" to displayName.take(120),
            "contentBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
            "password" to password
        ))
    }

    /**
     * Asks the content resolver for the display name and swallows any query error; if that yields
     * nothing, it uses the Uri's last path segment after its final slash, or an empty string.
     */
    internal fun displayName(context: Context, uri: Uri): String {
        val fromResolver = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
                .orEmpty()
        }.getOrDefault("")
        return fromResolver.ifBlank { uri.lastPathSegment.orEmpty().substringAfterLast('/') }
    }

    /**
     * Throws IllegalArgumentException for an unreadable Uri, a non-image file or a result that
     * never fits maxBytes, and IllegalStateException when compression fails.
     */
    internal fun prepareImage(
        context: Context,
        uri: Uri,
        maxSide: Int = MAX_IMAGE_SIDE,
        maxBytes: Int = 5 * 1024 * 1024,
        initialQuality: Int = 86
    ): ByteArray {
        val bitmap = context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalArgumentException("No se pudo leer la imagen seleccionada")
            BitmapFactory.decodeStream(input) ?: throw IllegalArgumentException("El archivo no es una imagen válida")
        }
        val resized = resize(bitmap, maxSide)
        var quality = initialQuality
        var bytes: ByteArray
        // Lower the quality step by step until the image fits the size limit.
        do {
            val output = ByteArrayOutputStream()
            @Suppress("DEPRECATION")
            val compressFormat = Bitmap.CompressFormat.WEBP
            if (!resized.compress(compressFormat, quality, output)) {
                throw IllegalStateException("No se pudo preparar la imagen")
            }
            bytes = output.toByteArray()
            quality -= 8
        } while (bytes.size > maxBytes && quality >= 46)
        // The scaled copy is a separate bitmap only when resize shrank it, so the original is
        // recycled on its own and never twice.
        if (resized != bitmap) resized.recycle()
        bitmap.recycle()
        // The last attempt can still exceed maxBytes because the loop ends on quality, not size,
        // so the result is checked again here.
        if (bytes.isEmpty() || bytes.size > maxBytes) {
            throw IllegalArgumentException("La imagen es demasiado compleja. Recórtala y vuelve a intentarlo")
        }
        return bytes
    }

    /**
     * Returns the same bitmap when it already fits; otherwise scales both sides by one factor,
     * keeping the aspect ratio.
     */
    private fun resize(bitmap: Bitmap, maxSide: Int): Bitmap {
        val largest = maxOf(bitmap.width, bitmap.height)
        if (largest <= maxSide) return bitmap
        // For a 4000x3000 image and maxSide 1200 the factor is 0.3, giving 1200x900; coerceAtLeast
        // keeps a very thin side from reaching zero.
        val factor = maxSide.toDouble() / largest.toDouble()
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * factor).toInt().coerceAtLeast(1),
            (bitmap.height * factor).toInt().coerceAtLeast(1),
            true
        )
    }

    private fun mapToJson(values: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        for ((key, value) in values) {
            json.put(key, valueToJson(value))
        }
        return json
    }

    /**
     * Null becomes JSONObject.NULL so the key stays present in the payload; map keys are
     * stringified with toString and enums are sent by name.
     */
    private fun valueToJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> mapToJson(value.entries.associate { (k, v) -> k.toString() to v })
        is Iterable<*> -> JSONArray().apply { value.forEach { put(valueToJson(it)) } }
        is Array<*> -> JSONArray().apply { value.forEach { put(valueToJson(it)) } }
        is Enum<*> -> value.name
        else -> value
    }

    private fun jsonToMap(json: JSONObject): Map<String, Any?> = buildMap {
        json.keys().forEach { key -> put(key, jsonValue(json.opt(key))) }
    }

    /**
     * Reverses valueToJson: JSONObject.NULL turns back into Kotlin null, nested objects into maps
     * and arrays into lists, recursively.
     */
    private fun jsonValue(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> buildList { for (index in 0 until value.length()) add(jsonValue(value.opt(index))) }
        else -> value
    }
}
