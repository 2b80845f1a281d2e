// Stands in for Google Drive's REST API (https://www.googleapis.com), which cannot be reached here:
// the multipart upload (/upload/drive/v3/files) and the files list / folder create (/drive/v3/files)
// that service.GoogleDriveBackupService calls, served on 127.0.0.1 and kept in memory. start() points
// the app at it through the `oblavan.drive.url` property. Any Bearer token is accepted.
package drive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object DriveServer {
    class File(val id: String, val name: String, val mimeType: String, val parents: List<String>, val bytes: ByteArray)

    /** What arrived, in order. */
    val files = CopyOnWriteArrayList<File>()
    private var server: HttpServer? = null

    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }.also { server = it }
        return "http://127.0.0.1:${running.address.port}".also { System.setProperty("oblavan.drive.url", it) }
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) return reply(exchange, 401, JSONObject())
        val post = exchange.requestMethod == "POST"
        // The uploadType query parameter, which the real upload endpoint requires, is not read, so
        // any POST to this path is parsed as multipart.
        when (exchange.requestURI.path) {
            "/upload/drive/v3/files" -> if (post) {
                // multipart/related: the JSON metadata part, then the media part.
                val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
                val parts = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1)
                    .map { it.removePrefix("\r\n").removeSuffix("\r\n") }
                val metadata = JSONObject(String(parts[0].substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1)))
                val mediaType = parts[1].substringBefore("\r\n\r\n").substringAfter("Content-Type:").substringBefore("\r\n").trim()
                return reply(exchange, 200, save(metadata, mediaType, parts[1].substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1)))
            }
            "/drive/v3/files" -> if (post) {
                val metadata = JSONObject(String(exchange.requestBody.readBytes()))
                return reply(exchange, 200, save(metadata, metadata.optString("mimeType"), ByteArray(0)))
            } else {
                // Only the `name = '…'` and `mimeType = '…'` terms of q are read.
                val q = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("q=").substringBefore("&"), "UTF-8")
                fun term(key: String) = Regex("$key = '((?:[^'\\\\]|\\\\.)*)'").find(q)?.groupValues?.get(1)?.replace(Regex("\\\\(.)"), "$1")
                val found = files.filter { file -> term("name").let { it == null || it == file.name } && term("mimeType").let { it == null || it == file.mimeType } }
                // The fields parameter is ignored, so every match carries parents, which real
                // Drive returns only when fields asks for them.
                return reply(exchange, 200, JSONObject().put("files", JSONArray(found.map { json(it) })))
            }
        }
        reply(exchange, 404, JSONObject())
    }

    private fun save(metadata: JSONObject, mimeType: String, bytes: ByteArray): JSONObject {
        val parents = metadata.optJSONArray("parents")?.let { array -> List(array.length()) { array.getString(it) } } ?: listOf("root")
        // Ids are file1, file2 and so on in order of arrival, unlike Drive's opaque ids.
        val file = File("file${files.size + 1}", metadata.getString("name"), mimeType, parents, bytes)
        files += file
        return json(file)
    }

    private fun json(file: File) = JSONObject().put("id", file.id).put("name", file.name).put("mimeType", file.mimeType).put("parents", JSONArray(file.parents))

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
