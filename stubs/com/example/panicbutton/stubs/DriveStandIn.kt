package com.example.panicbutton.stubs

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.LowLevelHttpRequest
import com.google.api.client.http.LowLevelHttpResponse
import com.google.api.client.testing.http.MockLowLevelHttpRequest
import com.google.api.client.testing.http.MockLowLevelHttpResponse
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Drive v3 (no machine here reaches Google), in process: an HttpTransport
 * that keeps each account's folders and files (name, MIME type, parents, bytes) and answers the
 * requests the Drive client sends: list with a q of name='..', mimeType='..', '<id>' in parents
 * and trashed=false joined by " and ", metadata create, and resumable media create and update
 * (POST, then PUT of the bytes to the session's Location). Like Drive v3 it refuses parents in an
 * update's metadata (403 fieldNotWritable), and a token SignInStandIn did not hand out (401).
 */
object DriveStandIn : HttpTransport() {
    class Entry(val owner: String, var name: String, var mimeType: String, val parents: List<String>) {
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
        val owner = SignInStandIn.owner(request.getFirstHeaderValue("Authorization")?.removePrefix("Bearer "))
            ?: return error(401, "authError", "Invalid Credentials")
        val url = GenericUrl(request.url)
        val path = url.rawPath
        val verb = request.getFirstHeaderValue("X-HTTP-Method-Override") ?: method
        val session = url.getFirst("upload_id")?.let { sessions.remove(it) }
        return when {
            session != null && verb == "PUT" -> {
                session.second.bytes = body(request)
                files[session.first] = session.second
                json(JsonObject().apply { addProperty("id", session.first) })
            }
            verb == "GET" && path == "/drive/v3/files" -> json(JsonObject().apply { add("files", list(owner, url)) })
            verb == "POST" && path == "/drive/v3/files" -> {
                val id = "f${++lastId}"
                files[id] = entry(owner, metadata(request), null)
                json(JsonObject().apply { addProperty("id", id) })
            }
            verb == "POST" && path == "/upload/drive/v3/files" ->
                startSession("f${++lastId}", entry(owner, metadata(request), request.getFirstHeaderValue("X-Upload-Content-Type")))
            verb == "PATCH" && path.startsWith("/upload/drive/v3/files/") -> {
                val id = path.substringAfterLast('/')
                val old = files[id]?.takeIf { it.owner == owner } ?: return error(404, "notFound", "File not found: $id")
                val meta = metadata(request)
                if (meta.has("parents")) {
                    return error(403, "fieldNotWritable", "The parents field is not directly writable in update requests. Use the addParents and removeParents parameters instead.")
                }
                val updated = Entry(owner, meta.get("name")?.asString ?: old.name, meta.get("mimeType")?.asString ?: old.mimeType, old.parents)
                startSession(id, updated)
            }
            else -> error(404, "notFound", "$verb $path")
        }
    }

    private fun list(owner: String, url: GenericUrl): JsonArray {
        val conditions = term.findAll(url.getFirst("q")?.toString() ?: "").map { m ->
            val (field, value, parent) = m.destructured
            val unescaped = (value + parent).replace(Regex("""\\(.)"""), "$1")
            when {
                parent.isNotEmpty() -> { e: Entry -> unescaped in e.parents }
                field == "name" -> { e: Entry -> e.name == unescaped }
                field == "mimeType" -> { e: Entry -> e.mimeType == unescaped }
                field.isEmpty() -> { _: Entry -> true }
                else -> { _: Entry -> false }
            }
        }.toList()
        return JsonArray().apply {
            files.filter { (_, e) -> e.owner == owner && conditions.all { it(e) } }.forEach { (id, e) ->
                add(JsonObject().apply { addProperty("id", id); addProperty("name", e.name) })
            }
        }
    }

    private fun entry(owner: String, meta: JsonObject, mediaType: String?) = Entry(
        owner,
        meta.get("name")?.asString ?: "Untitled",
        meta.get("mimeType")?.asString ?: mediaType ?: "application/octet-stream",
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

    private fun json(content: JsonObject, status: Int = 200): LowLevelHttpResponse =
        MockLowLevelHttpResponse().setStatusCode(status).setContentType("application/json; charset=UTF-8").setContent(content.toString())

    private fun error(status: Int, reason: String, message: String): LowLevelHttpResponse = json(
        JsonObject().apply {
            add("error", JsonObject().apply {
                addProperty("code", status)
                addProperty("message", message)
                add("errors", JsonArray().apply {
                    add(JsonObject().apply { addProperty("domain", "global"); addProperty("reason", reason); addProperty("message", message) })
                })
            })
        },
        status,
    )
}

/**
 * Robolectric shadow, named in robolectric.properties, that hands GoogleDriveHelper's client the
 * DriveStandIn transport.
 */
@Implements(AndroidHttp::class)
class ShadowAndroidHttp {
    companion object {
        @JvmStatic
        @Implementation
        fun newCompatibleTransport(): HttpTransport = DriveStandIn
    }
}
