package com.example.panicbutton.stubs

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.LowLevelHttpRequest
import com.google.api.client.http.LowLevelHttpResponse
import com.google.api.client.testing.http.MockLowLevelHttpRequest
import com.google.api.client.testing.http.MockLowLevelHttpResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Drive v3, in process: an HttpTransport answering the Drive client's list,
 * create and resumable upload. Like Drive it refuses parents in an update.
 */
object DriveStandIn : HttpTransport() {
    class Entry(val name: String, val mimeType: String, val parents: List<String>) {
        var bytes = ByteArray(0)
    }

    val files = LinkedHashMap<String, Entry>()
    private val sessions = HashMap<String, Pair<String, Entry>>()
    private var lastId = 0
    private val term = Regex("""(\w+)='((?:\\.|[^\\'])*)'|'((?:\\.|[^\\'])*)' in parents|trashed=false""")

    override fun buildRequest(method: String, url: String): LowLevelHttpRequest = object : MockLowLevelHttpRequest(url) {
        override fun execute(): LowLevelHttpResponse = synchronized(DriveStandIn) { answer(method, this) }
    }

    private fun answer(method: String, request: MockLowLevelHttpRequest): LowLevelHttpResponse {
        val url = GenericUrl(request.url)
        val path = url.rawPath
        val verb = request.getFirstHeaderValue("X-HTTP-Method-Override") ?: method
        val session = url.getFirst("upload_id")?.let { sessions.remove(it) }
        return when {
            session != null && verb == "PUT" -> {
                session.second.bytes = body(request)
                files[session.first] = session.second
                json("""{"id":"${session.first}"}""")
            }
            verb == "GET" && path == "/drive/v3/files" -> json(Gson().toJson(mapOf("files" to list(url))))
            verb == "POST" && path == "/drive/v3/files" -> {
                val id = "f${++lastId}"
                files[id] = entry(metadata(request))
                json("""{"id":"$id"}""")
            }
            verb == "POST" && path == "/upload/drive/v3/files" -> startSession("f${++lastId}", entry(metadata(request)))
            verb == "PATCH" && path.startsWith("/upload/drive/v3/files/") -> {
                val id = path.substringAfterLast('/')
                val old = files[id] ?: return error(404, "notFound", "File not found: $id")
                val meta = metadata(request)
                if (meta.has("parents")) {
                    return error(403, "fieldNotWritable", "The parents field is not directly writable in update requests.")
                }
                startSession(id, Entry(meta.get("name")?.asString ?: old.name, meta.get("mimeType")?.asString ?: old.mimeType, old.parents))
            }
            else -> error(404, "notFound", "$verb $path")
        }
    }

    private fun list(url: GenericUrl): List<Map<String, String>> {
        val conditions = term.findAll(url.getFirst("q")?.toString() ?: "").map { m ->
            val (field, value, parent) = m.destructured
            val unescaped = (value + parent).replace(Regex("""\\(.)"""), "$1")
            when {
                parent.isNotEmpty() -> { e: Entry -> unescaped in e.parents }
                field == "name" -> { e: Entry -> e.name == unescaped }
                field == "mimeType" -> { e: Entry -> e.mimeType == unescaped }
                else -> { _: Entry -> field.isEmpty() }
            }
        }.toList()
        return files.filter { (_, e) -> conditions.all { it(e) } }
            .map { (id, e) -> mapOf("id" to id, "name" to e.name) }
    }

    private fun entry(meta: JsonObject) = Entry(
        meta.get("name")?.asString ?: "Untitled",
        meta.get("mimeType")?.asString ?: "application/octet-stream",
        meta.getAsJsonArray("parents")?.map { it.asString } ?: emptyList(),
    )

    private fun startSession(id: String, entry: Entry): LowLevelHttpResponse {
        val key = "u${++lastId}"
        sessions[key] = id to entry
        return MockLowLevelHttpResponse()
            .addHeader("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=$key")
    }

    private fun body(request: LowLevelHttpRequest): ByteArray {
        val out = ByteArrayOutputStream()
        request.streamingContent?.writeTo(out)
        val bytes = out.toByteArray()
        return if (request.contentEncoding == "gzip") GZIPInputStream(bytes.inputStream()).readBytes() else bytes
    }

    private fun metadata(request: LowLevelHttpRequest): JsonObject =
        body(request).takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(String(it)).asJsonObject } ?: JsonObject()

    private fun json(content: String, status: Int = 200): LowLevelHttpResponse =
        MockLowLevelHttpResponse().setStatusCode(status).setContentType("application/json; charset=UTF-8").setContent(content)

    private fun error(status: Int, reason: String, message: String) =
        json("""{"error":{"code":$status,"message":"$message","errors":[{"reason":"$reason"}]}}""", status)
}

/**
 * Robolectric shadow (robolectric.properties) handing the Drive client DriveStandIn.
 */
@Implements(AndroidHttp::class)
class ShadowAndroidHttp {
    companion object {
        @JvmStatic
        @Implementation
        fun newCompatibleTransport(): HttpTransport = DriveStandIn
    }
}
