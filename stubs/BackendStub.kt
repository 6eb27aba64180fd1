// Stand-in for the real Cyrene backend server, which can't be had here. It replaces that server
// for local runs and tests: a real HTTP + WebSocket server on loopback (MockWebServer) that keeps
// users, tokens, sessions, messages, uploaded files and IoT devices in memory and computes every
// reply from the request it got.
package top.beltanix.cyrene.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.Base64
import java.util.Locale
import java.util.UUID

class BackendStub(
    val user: String = System.getProperty("stub.user", "admin"),
    val password: String = System.getProperty("stub.password", "cyrene"),
) {
    data class Session(val id: String, var title: String, val isMain: Boolean, val createdAt: Long, var updatedAt: Long)
    data class Message(val id: String, val role: String, val content: String, val msgType: String, val createdAt: Long)
    data class Device(val id: String, val name: String, val type: String, val room: String?, val state: MutableMap<String, Any>)
    class StoredFile(val id: String, val filename: String, val mime: String, val bytes: ByteArray)
    data class ClientInfo(val clientId: String?, val deviceName: String?)

    private val gson = GsonBuilder().serializeNulls()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val lock = Any()
    private val server = MockWebServer()
    private val tokens = mutableSetOf<String>()
    private val sessions = linkedMapOf<String, Session>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val files = mutableMapOf<String, StoredFile>()
    private val devices = linkedMapOf<String, Device>()
    private val sockets = linkedMapOf<WebSocket, ClientInfo>()
    private val receivedFrames = mutableListOf<String>()

    val port: Int get() = server.port
    /** Every WebSocket text frame received, in arrival order. */
    val received: List<String> get() = synchronized(lock) { receivedFrames.toList() }
    /** client_id / device_name of each currently open /ws/chat connection. */
    val clients: List<ClientInfo> get() = synchronized(lock) { sockets.values.toList() }

    init {
        fun dev(id: String, name: String, type: String, room: String?, vararg state: Pair<String, Any>) {
            devices[id] = Device(id, name, type, room, linkedMapOf(*state))
        }
        dev("light_1", "客厅灯", "light", "客厅", "power" to false, "brightness" to 80, "color_temp" to 4000)
        dev("ac_1", "卧室空调", "ac", "卧室", "power" to false, "temperature" to 26.0)
        dev("curtain_1", "客厅窗帘", "curtain", "客厅", "open" to false)
        dev("sensor_1", "温湿度计", "sensor", "书房", "temperature" to 22.5, "humidity" to 45.0)
        dev("lock_1", "前门锁", "door_lock", "玄关", "locked" to true)
        dev("vacuum_1", "扫地机", "vacuum", null, "power" to false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try { route(request) } catch (e: Exception) { json(500, mapOf("detail" to (e.message ?: e.toString()))) }
        }
    }

    fun start(port: Int = 0) = server.start(InetAddress.getByName("127.0.0.1"), port)

    /** Closes every open /ws/chat socket with 1001, as the server does when it goes down or restarts. */
    fun closeSockets() = synchronized(lock) { sockets.keys.toList() }.forEach { it.close(1001, "server going away") }

    fun shutdown() {
        closeSockets()
        server.shutdown()
    }

    /** Sends a raw text frame to every open /ws/chat socket. */
    fun push(json: String) = synchronized(lock) { sockets.keys.toList() }.forEach { it.send(json) }

    // ---------------------------------------------------------------- REST

    private fun json(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun notFound() = json(404, mapOf("detail" to "not found"))
    private fun bodyJson(r: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(r.body.readUtf8()).asJsonObject }.getOrElse { JsonObject() }
    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return notFound()
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        val method = r.method ?: "GET"
        if (seg == listOf("ws", "chat")) return chatUpgrade(r)
        if (seg.size < 3 || seg[0] != "api" || seg[1] != "v1") return notFound()
        val p = seg.drop(2)
        if (method == "POST" && p == listOf("auth", "login")) return login(bodyJson(r))
        val bearer = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (bearer == null || synchronized(lock) { bearer !in tokens }) return json(401, mapOf("detail" to "unauthorized"))
        return synchronized(lock) {
            when {
                method == "GET" && p == listOf("auth", "profile") -> json(200, mapOf("user_id" to "u_1", "username" to user,
                    "nickname" to "开拓者", "is_admin" to true, "created_at" to "2026-01-02T03:04:05Z"))
                method == "GET" && p == listOf("sessions") -> json(200, mapOf("sessions" to sessions.values.toList()))
                method == "POST" && p == listOf("sessions") -> {
                    val b = bodyJson(r)
                    val id = b.str("id") ?: UUID.randomUUID().toString()
                    val isMain = b.get("is_main")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
                    json(200, ensureSession(id, b.str("title") ?: "新会话", isMain))
                }
                method == "DELETE" && p.size == 2 && p[0] == "sessions" ->
                    if (sessions.remove(p[1]) == null) notFound() else { messages.remove(p[1]); json(200, mapOf("ok" to true)) }
                method == "GET" && p.size == 3 && p[0] == "sessions" && p[2] == "messages" ->
                    if (p[1] !in sessions) notFound() else json(200, mapOf("messages" to messages[p[1]].orEmpty()))
                method == "POST" && p == listOf("files") -> upload(r)
                method == "GET" && p.size == 3 && p[0] == "files" && p[2] == "thumbnail" -> files[p[1]]?.let {
                    MockResponse().setHeader("Content-Type", it.mime).setBody(Buffer().write(it.bytes))
                } ?: notFound()
                method == "GET" && p == listOf("iot", "devices") -> json(200, devices.values.toList())
                method == "POST" && p.size == 4 && p[0] == "iot" && p[1] == "devices" && p[3] == "control" -> control(p[2], bodyJson(r))
                else -> notFound()
            }
        }
    }

    private fun login(b: JsonObject): MockResponse {
        if (b.str("username") != user || b.str("password") != password) return json(401, mapOf("detail" to "invalid credentials"))
        val token = UUID.randomUUID().toString()
        synchronized(lock) { tokens += token }
        return json(200, mapOf("token" to token, "refresh_token" to UUID.randomUUID().toString(),
            "user_id" to "u_1", "username" to user, "nickname" to "开拓者"))
    }

    private fun ensureSession(id: String, title: String, isMain: Boolean): Session = sessions.getOrPut(id) {
        val now = System.currentTimeMillis()
        Session(id, title, isMain, now, now)
    }

    private fun upload(r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return json(400, mapOf("detail" to "expected multipart/form-data"))
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (Regex("""(^|;)\s*name="?file"?\s*(;|$)""").find(disposition) == null) continue
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "file"
                val bytes = part.body.readByteArray()
                val mime = part.headers["Content-Type"] ?: guessMime(filename)
                val id = UUID.randomUUID().toString()
                files[id] = StoredFile(id, filename, mime, bytes)
                return json(200, mapOf("id" to id, "filename" to filename, "size" to bytes.size,
                    "url" to "/api/v1/files/$id/thumbnail"))
            }
        }
        return json(400, mapOf("detail" to "missing file part"))
    }

    private fun guessMime(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

    private fun control(id: String, b: JsonObject): MockResponse {
        val device = devices[id] ?: return notFound()
        val unsupported = json(400, mapOf("detail" to "unsupported action"))
        val action = b.str("action") ?: return unsupported
        val current = device.state[action] ?: return unsupported
        val v: JsonElement? = b.get("value")?.takeUnless { it.isJsonNull }
        val bad = json(400, mapOf("detail" to "invalid value"))
        device.state[action] = try {
            when (current) {
                is Boolean -> when {
                    v == null -> !current
                    v.isJsonPrimitive && v.asJsonPrimitive.isBoolean -> v.asBoolean
                    v.isJsonPrimitive && v.asJsonPrimitive.isNumber -> v.asDouble != 0.0
                    else -> v.asString.lowercase().let { it == "true" || it == "on" || it == "1" }
                }
                is Int -> v?.asDouble?.toInt() ?: return bad
                else -> v?.asDouble ?: return bad
            }
        } catch (e: Exception) { return bad }
        return json(200, device)
    }

    // ---------------------------------------------------------------- WebSocket /ws/chat

    private fun chatUpgrade(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val token = url.queryParameter("token") ?: r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token == null || synchronized(lock) { token !in tokens }) return json(401, mapOf("detail" to "unauthorized"))
        return MockResponse().withWebSocketUpgrade(ChatListener(ClientInfo(url.queryParameter("client_id"), url.queryParameter("device_name"))))
    }

    private inner class ChatListener(val info: ClientInfo) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { sockets[webSocket] = info } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets.remove(webSocket) }
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(lock) { sockets.remove(webSocket) } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(lock) { sockets.remove(webSocket) } }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { receivedFrames += text }
            val m = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                ?: return send(webSocket, mapOf("type" to "error", "error" to "invalid json"))
            val sid = m.str("session_id") ?: "default"
            when (val type = m.str("type")) {
                "message" -> {
                    val content = m.str("content").orEmpty()
                    val atts = m.get("attachments")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it as? JsonObject }.orEmpty()
                    if (content.isBlank() && atts.isEmpty())
                        return send(webSocket, mapOf("type" to "error", "error" to "消息内容为空", "session_id" to sid))
                    storeMessage(sid, content, Message(UUID.randomUUID().toString(), "user", content, "chat", System.currentTimeMillis()))
                    reply(webSocket, sid, content, atts.count { it.str("type")?.startsWith("image") == true })
                }
                "history" -> {
                    val list = synchronized(lock) { messages[sid].orEmpty().toList() }
                    send(webSocket, mapOf("type" to "history_response", "session_id" to sid, "messages" to list.map {
                        mapOf("id" to it.id, "role" to it.role, "content" to it.content, "msg_type" to it.msgType, "timestamp" to it.createdAt)
                    }))
                }
                "voice_input" -> {
                    val audio = runCatching { Base64.getMimeDecoder().decode(m.str("audio_base64").orEmpty()) }.getOrNull()
                    if (audio == null || audio.isEmpty())
                        return send(webSocket, mapOf("type" to "error", "error" to "音频为空", "session_id" to sid))
                    val transcript = String.format(Locale.ROOT, "语音消息 %.1f 秒", audio.size / 32000.0)
                    val id = UUID.randomUUID().toString()
                    val now = System.currentTimeMillis()
                    storeMessage(sid, transcript, Message(id, "user", transcript, "chat", now))
                    send(webSocket, mapOf("type" to "voice_transcript", "text" to transcript, "session_id" to sid, "message_id" to id, "timestamp" to now))
                    reply(webSocket, sid, transcript, 0)
                }
                "ping" -> send(webSocket, mapOf("type" to "pong", "timestamp" to System.currentTimeMillis()))
                else -> send(webSocket, mapOf("type" to "error", "error" to "unknown type: $type"))
            }
        }
    }

    private fun send(ws: WebSocket, frame: Map<String, Any?>) { ws.send(gson.toJson(frame)) }

    private fun storeMessage(sid: String, titleSource: String, msg: Message) {
        synchronized(lock) {
            ensureSession(sid, titleSource.take(20).ifBlank { "新会话" }, false).updatedAt = msg.createdAt
            messages.getOrPut(sid) { mutableListOf() }.add(msg)
        }
    }

    private fun reply(ws: WebSocket, sid: String, content: String, images: Int) {
        val text = "收到「$content」，共 ${content.length} 字" + if (images > 0) "，附带 $images 张图片" else ""
        val mid = UUID.randomUUID().toString()
        send(ws, mapOf("type" to "stream_start", "message_id" to mid, "session_id" to sid))
        text.chunked(4).forEach { send(ws, mapOf("type" to "stream_chunk", "content" to it, "session_id" to sid)) }
        val now = System.currentTimeMillis()
        send(ws, mapOf("type" to "stream_end", "message_id" to mid, "session_id" to sid, "timestamp" to now))
        storeMessage(sid, content, Message(mid, "assistant", text, "chat", now))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub()
            stub.start(System.getProperty("stub.port", "8765").toInt())
            Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
            println("BackendStub listening on http://127.0.0.1:${stub.port} (ws://127.0.0.1:${stub.port}/ws/chat)")
            println("login: ${stub.user} / ${stub.password}")
            Thread.currentThread().join()
        }
    }
}
