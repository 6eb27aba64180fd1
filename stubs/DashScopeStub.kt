// Stand-in for the DashScope cloud speech-recognition (realtime ASR) service, which can't be had
// here. It replaces that service for local runs and tests: a real WebSocket server on loopback
// (MockWebServer) speaking the duplex run-task / finish-task protocol, whose recognition results
// are computed from the PCM audio it receives (duration and loudness).
package top.beltanix.cyrene.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * Serves the duplex recognition protocol over a loopback WebSocket: the handshake checks the
 * bearer key, run-task starts a task, binary frames are counted as 16-bit little-endian PCM with
 * interim results, and finish-task sends a final sentence and then task-finished. shutdown closes
 * any open sockets with code 1001 before stopping the server.
 */
class DashScopeStub(val apiKey: String = System.getProperty("dashscope.key", "sk-stub")) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()
    private val server = MockWebServer()
    private val actions = mutableListOf<String>()
    private val sockets = mutableSetOf<WebSocket>()

    val port: Int get() = server.port
    /** How long the handshake's answer waits, as on a slow network (0: at once). */
    @Volatile var handshakeDelayMs = 0L
    /** header.action of every text frame received, in order ("run-task", "finish-task", ...). */
    val tasks: List<String> get() = synchronized(lock) { actions.toList() }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
                return MockResponse().withWebSocketUpgrade(TaskListener(key == apiKey)).setHeadersDelay(handshakeDelayMs, TimeUnit.MILLISECONDS)
            }
        }
    }

    fun start(port: Int = 0) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun shutdown() {
        synchronized(lock) { sockets.toList() }.forEach { it.close(1001, "server shutdown") }
        server.shutdown()
    }

    /** One connection = one recognition task. Audio statistics are kept incrementally. */
    private inner class TaskListener(val authorized: Boolean) : WebSocketListener() {
        private var taskId: String? = null
        private var started = false
        private var bytes = 0L
        private var sumSquares = 0.0
        private var samples = 0L
        private var pendingLow = -1        // low byte of a sample split across two frames
        private var nextInterim = INTERIM_BYTES

        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { sockets += webSocket } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets -= webSocket }
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(lock) { sockets -= webSocket } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(lock) { sockets -= webSocket } }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val header = runCatching { JsonParser.parseString(text).asJsonObject.getAsJsonObject("header") }.getOrNull()
            val action = header?.get("action")?.takeIf { it.isJsonPrimitive }?.asString ?: "invalid"
            synchronized(lock) { actions += action }
            header?.get("task_id")?.takeIf { it.isJsonPrimitive }?.asString?.let { taskId = it }
            when (action) {
                "run-task" -> if (!authorized) {
                    send(webSocket, event("task-failed", "error_code" to "InvalidApiKey", "error_message" to "Invalid API-key provided."), emptyMap<String, Any>())
                    webSocket.close(1000, null)
                } else {
                    started = true
                    send(webSocket, event("task-started"), emptyMap<String, Any>())
                }
                "finish-task" -> if (started) {
                    sendSentence(webSocket, end = true)
                    send(webSocket, event("task-finished"), emptyMap<String, Any>())
                    started = false
                }
                else -> send(webSocket, event("task-failed", "error_code" to "InvalidParameter",
                    "error_message" to "unsupported action: $action"), emptyMap<String, Any>())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!started) return
            accumulate(bytes)
            if (this.bytes >= nextInterim) {
                sendSentence(webSocket, end = false)
                nextInterim = (this.bytes / INTERIM_BYTES + 1) * INTERIM_BYTES
            }
        }

        private fun accumulate(data: ByteString) {
            bytes += data.size
            for (i in 0 until data.size) {
                val b = data[i].toInt() and 0xff
                if (pendingLow < 0) { pendingLow = b; continue }
                val sample = ((b shl 8) or pendingLow).toShort().toDouble()   // 16-bit little-endian
                sumSquares += sample * sample
                samples++
                pendingLow = -1
            }
        }

        private fun sendSentence(ws: WebSocket, end: Boolean) {
            val volume = if (samples == 0L) 0 else sqrt(sumSquares / samples).toInt()
            // Unlike the real service, which returns the transcribed words, this text only reports
            // duration and RMS volume. Duration assumes 32000 bytes per second whatever parameters
            // run-task sent, so 48000 bytes reads as 1.5 seconds.
            val text = String.format(Locale.ROOT, "识别到 %.1f 秒语音，音量 %d", bytes / 32000.0, volume)
            val sentence = mapOf("text" to text, "sentence_end" to end, "begin_time" to 0, "end_time" to bytes * 1000 / 32000)
            send(ws, event("result-generated"), mapOf("output" to mapOf("sentence" to sentence)))
        }

        private fun event(name: String, vararg extra: Pair<String, Any>): Map<String, Any?> =
            linkedMapOf<String, Any?>("task_id" to taskId, "event" to name).apply { putAll(extra) }

        private fun send(ws: WebSocket, header: Map<String, Any?>, payload: Map<String, Any>) {
            ws.send(gson.toJson(mapOf("header" to header, "payload" to payload)))
        }
    }

    companion object {
        private const val INTERIM_BYTES = 16000L

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = DashScopeStub()
            stub.start(System.getProperty("dashscope.port", "8766").toInt())
            Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
            println("DashScopeStub listening on ws://127.0.0.1:${stub.port}/api-ws/v1/inference (api key: ${stub.apiKey})")
            Thread.currentThread().join()
        }
    }
}
