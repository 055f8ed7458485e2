// Stand-in replacement for the school server, for tests and local runs only. The real school
// server cannot be had here; this one answers the app's JournalApi, FullApi, SchoolApi and
// WorksApi calls from an in-memory state seeded from stubs/school.json. It is not the product's
// server and holds no real data.
package ru.lannerel.journalteacher.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

/** A reply that is not JSON (file downloads, images). */
class Raw(val bytes: ByteArray, val contentType: String, val fileName: String = "")

/** Thrown by a handler to answer {"ok":false,"error":message} with the given HTTP status. */
class Fail(val status: Int, message: String) : RuntimeException(message)

fun fail(message: String, status: Int = 200): Nothing = throw Fail(status, message)

/** JSON answer with ok:true, error:null and the given fields. */
fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> =
    linkedMapOf<String, Any?>("ok" to true, "error" to null).apply { fields.forEach { put(it.first, it.second) } }

class Upload(val name: String, val fileName: String, val contentType: String, val bytes: ByteArray)

/** One request: its parsed body (JSON, form or multipart text parts), uploaded files and the caller. */
class Call(
    val state: SchoolState,
    val path: String,
    val body: JsonObject,
    val files: Map<String, Upload>,
    val token: String,
    val baseUrl: String,
    /** The caller's address (admin/audit). */
    val ip: String = "",
) {
    private var _user: User? = null
    val user: User get() = _user ?: fail("Нужно войти заново", 401)

    fun authenticate() {
        _user = state.userByToken(token) ?: fail("Нужно войти заново", 401)
    }

    fun has(k: String): Boolean = body.has(k) && !body.get(k).isJsonNull
    fun el(k: String): JsonElement? = body.get(k)?.takeUnless { it.isJsonNull }
    fun str(k: String, def: String = ""): String =
        el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: def
    fun long(k: String, def: Long = 0): Long = el(k)?.let { e ->
        if (!e.isJsonPrimitive) null
        else e.asString.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
    } ?: def
    fun int(k: String, def: Int = 0): Int = long(k, def.toLong()).toInt()
    fun bool(k: String, def: Boolean = false): Boolean = el(k)?.let { e ->
        if (!e.isJsonPrimitive) null
        else e.asJsonPrimitive.let { p ->
            when {
                p.isBoolean -> p.asBoolean
                p.isNumber -> p.asDouble != 0.0
                else -> p.asString.trim().lowercase() in setOf("true", "1", "on", "yes")
            }
        }
    } ?: def
    fun array(k: String): JsonArray = el(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    fun obj(k: String): JsonObject = el(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
}

typealias Handler = Call.() -> Any

class Route(val path: String, val auth: Boolean, val handler: Handler)

/** Builds one area's part of the routing table. */
class Routes {
    val list = mutableListOf<Route>()
    /** Needs a valid token; the handler sees [Call.user]. */
    fun auth(path: String, h: Handler) { list += Route(path, true, h) }
    /** Answers without a token. */
    fun free(path: String, h: Handler) { list += Route(path, false, h) }
}

fun routes(block: Routes.() -> Unit): List<Route> = Routes().apply(block).list

class SchoolServer private constructor(val state: SchoolState, private val http: HttpServer) {

    val port: Int get() = http.address.port
    /** Base URL in the form the app's Retrofit wants (ends in '/'); endpoints sit under api/mobile/. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun stop() = http.stop(0)

    companion object {
        val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

        /** The routing table: endpoint path (after api/mobile/, or app/version.json) → handler. */
        val table: Map<String, Route> =
            (authRoutes + journalRoutes + lessonRoutes + workRoutes + aiRoutes + taskRoutes + learnerRoutes + adminRoutes +
                moreRoutes + checkRoutes + ktpRoutes).associateBy { it.path }

        /**
         * Starts on 127.0.0.1 ([port] 0 picks a free one). The seed comes from [dataFile], else the
         * system property journal.stubs.data, else stubs/school.json under the working directory,
         * else school.json on the class path; or the [state] of a stopped server, to start it again.
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataFile: String? = null, state: SchoolState = SchoolState.load(readSeed(dataFile))): SchoolServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val server = SchoolServer(state, http)
            http.createContext("/") { ex -> server.handle(ex) }
            http.start()
            return server
        }

        fun readSeed(dataFile: String? = null): String {
            val candidates = listOfNotNull(dataFile, System.getProperty("journal.stubs.data"), "stubs/school.json")
            for (p in candidates) {
                val f = File(p)
                if (f.isFile) return f.readText()
            }
            return SchoolServer::class.java.getResource("/school.json")?.readText()
                ?: error("stubs/school.json not found (set -Djournal.stubs.data=<path>)")
        }

        /** Standalone start: port from the first argument or -Djournal.stubs.port (default 8080). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("journal.stubs.port")?.toIntOrNull() ?: 8080
            val s = start(port, args.getOrNull(1))
            println("Stand-in school server at ${s.baseUrl} (Ctrl+C to stop)")
            println("Logins: " + s.state.users.values.joinToString { "${it.login}/${it.password} (${it.role})" })
        }
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var out: Any
        try {
            val raw = ex.requestBody.readBytes()
            val fullPath = ex.requestURI.path
            val path = when {
                fullPath.endsWith("/app/version.json") -> "app/version.json"
                "/api/mobile/" in fullPath -> fullPath.substringAfter("/api/mobile/").trimEnd('/')
                else -> ""
            }
            val route = table[path]
            if (route == null) {
                out = mapOf("ok" to false, "error" to "Не найдено")
                status = 404
            } else {
                val (body, files) = parseBody(ex, raw)
                val header = ex.requestHeaders
                val token = (body.get("token")?.takeIf { it.isJsonPrimitive }?.asString).orEmpty().ifBlank {
                    header.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
                }.ifBlank { header.getFirst("X-Journal-Token").orEmpty().trim() }
                val host = header.getFirst("Host") ?: "127.0.0.1:$port"
                val call = Call(state, path, body, files, token, "http://$host/", ex.remoteAddress?.address?.hostAddress.orEmpty())
                out = synchronized(state) {
                    if (route.auth) call.authenticate()
                    route.handler(call)
                }
            }
        } catch (e: Fail) {
            status = e.status
            out = mapOf("ok" to false, "error" to e.message)
        } catch (e: Throwable) {
            status = 500
            out = mapOf("ok" to false, "error" to "Ошибка сервера: ${e.javaClass.simpleName} ${e.message.orEmpty()}")
        }
        val bytes: ByteArray
        if (out is Raw) {
            bytes = out.bytes
            ex.responseHeaders.add("Content-Type", out.contentType)
            if (out.fileName.isNotBlank()) ex.responseHeaders.add("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(out.fileName, "UTF-8").replace("+", "%20"))
        } else {
            bytes = gson.toJson(out).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseBody(ex: HttpExchange, raw: ByteArray): Pair<JsonObject, Map<String, Upload>> {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = JsonObject()
        val files = mutableMapOf<String, Upload>()
        ex.requestURI.rawQuery?.let { formInto(it, body) }
        when {
            type.startsWith("multipart/", ignoreCase = true) -> {
                val boundary = type.substringAfter("boundary=", "").trim('"', ' ')
                if (boundary.isBlank()) fail("Нет границы multipart", 400)
                for (part in multipart(raw, boundary)) {
                    if (part.fileName.isNotEmpty() || part.contentType.isNotEmpty() && !part.contentType.startsWith("text/plain")) {
                        files[part.name] = part
                    } else {
                        body.addProperty(part.name, String(part.bytes, Charsets.UTF_8))
                    }
                }
            }
            type.startsWith("application/x-www-form-urlencoded", ignoreCase = true) ->
                formInto(String(raw, Charsets.UTF_8), body)
            raw.isNotEmpty() -> {
                val parsed = try {
                    JsonParser.parseString(String(raw, Charsets.UTF_8))
                } catch (e: Exception) {
                    fail("Неверный JSON в запросе", 400)
                }
                if (parsed.isJsonObject) parsed.asJsonObject.entrySet().forEach { body.add(it.key, it.value) }
                else if (!parsed.isJsonNull) fail("Ожидался JSON-объект", 400)
            }
        }
        return body to files
    }

    private fun formInto(text: String, body: JsonObject) {
        for (kv in text.split('&')) {
            if (kv.isBlank()) continue
            val k = URLDecoder.decode(kv.substringBefore('='), "UTF-8")
            val v = URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
            body.add(k, JsonPrimitive(v))
        }
    }

    private fun multipart(raw: ByteArray, boundary: String): List<Upload> {
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Upload>()
        var pos = indexOf(raw, delim, 0)
        while (pos >= 0) {
            var start = pos + delim.size
            if (start + 1 < raw.size && raw[start] == '-'.code.toByte() && raw[start + 1] == '-'.code.toByte()) break
            if (start + 1 < raw.size && raw[start] == '\r'.code.toByte()) start += 2
            val next = indexOf(raw, delim, start)
            if (next < 0) break
            var end = next
            if (end >= 2 && raw[end - 2] == '\r'.code.toByte() && raw[end - 1] == '\n'.code.toByte()) end -= 2
            val headEnd = indexOf(raw, "\r\n\r\n".toByteArray(), start)
            if (headEnd in start until end) {
                val head = String(raw, start, headEnd - start, Charsets.UTF_8)
                var name = ""
                var fileName = ""
                var ctype = ""
                for (line in head.split("\r\n")) {
                    val l = line.lowercase()
                    if (l.startsWith("content-disposition:")) {
                        name = Regex("\\bname=\"([^\"]*)\"").find(line)?.groupValues?.get(1).orEmpty()
                        fileName = Regex("filename=\"([^\"]*)\"").find(line)?.groupValues?.get(1).orEmpty()
                    } else if (l.startsWith("content-type:")) {
                        ctype = line.substringAfter(':').trim()
                    }
                }
                parts += Upload(name, fileName, ctype, raw.copyOfRange(headEnd + 4, end))
            }
            pos = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
        var i = from
        outer@ while (i <= data.size - pat.size) {
            for (j in pat.indices) if (data[i + j] != pat[j]) { i++; continue@outer }
            return i
        }
        return -1
    }
}
