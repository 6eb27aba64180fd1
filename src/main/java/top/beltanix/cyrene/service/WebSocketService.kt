/*
 * Keeps one WebSocket chat connection to the backend, publishes its connection state, last error
 * and parsed server messages as flows, and sends typed JSON client messages. connect() loads or
 * creates the client identity, builds the socket URL with query parameters, bumps the generation
 * counter, closes any earlier socket and opens a new one whose listener ignores callbacks from
 * older generations. Once a socket opens, a heartbeat coroutine sends pings and forces a reconnect
 * after a long silence. Failures and closes start a backoff loop that calls connect() again until
 * a socket opens or disconnect() clears shouldReconnect.
 */
package top.beltanix.cyrene.service

import android.os.Build
import android.util.Log

import com.google.gson.Gson

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.remote.dto.WSAttachment
import top.beltanix.cyrene.data.remote.dto.WSClientMessage
import top.beltanix.cyrene.data.remote.dto.WSServerMessage

/**
 * WebSocket 服务 — 负责与后端的实时通信
 * 实现心跳维持和自动重连机制
 *
 * - 连接代数机制：防止遗留的旧 WebSocketListener 回调污染新连接的状态
 * - 所有回调首先检查 connectionId，旧连接的回调被忽略
 */
class WebSocketService(
    private val preferencesDataStore: PreferencesDataStore
) {
    companion object {
        private const val TAG = "CyreneWS"
    }

    // Coroutine scope for WebSocket operations
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // OkHttp client for WebSocket
    // 显式禁用所有超时以配合 pingInterval 保活
    private val httpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * Only the socket from the latest connect() is held here; the send methods use a safe call, so
     * with no socket (before the first connect or after disconnect()) nothing is sent and nothing
     * is queued.
     */
    private var webSocket: WebSocket? = null
    /**
     * startHeartbeat cancels the previous job before launching, so at most one heartbeat loop is
     * kept here.
     */
    private var heartbeatJob: Job? = null
    /**
     * Holding the backoff job lets scheduleReconnect refuse a second loop while one is active, and
     * lets forceReconnect and disconnect cancel it.
     */
    private var reconnectJob: Job? = null
    private val gson = Gson()

    /** 当前连接代数，每次 connect() 递增。旧 listener 回调因 ID 不匹配而被忽略 */
    private val connectionId = AtomicInteger(0)

    /** 最后一次收到服务端消息的时间戳，用于检测死连接 */
    @Volatile
    private var lastMessageReceived = System.currentTimeMillis()

    /** 无消息超时阈值（ms）—— 超过此时间无消息则认为连接已死 */
    private val deadConnectionTimeoutMs = 30_000L

    /** 当前会话 ID */
    private var currentSessionId: String? = null

    /** 标记是否应该重连 */
    private var shouldReconnect = true

    /** 客户端 ID（唯一标识该设备/客户端），从 DataStore 读取或自动生成 */
    var clientId: String = ""
        /**
         * Set only by initClientIdentity, which connect() runs before building the URL, so both
         * stay empty until the first connect.
         */
        private set

    /** 设备名称（用于多设备区分），从 DataStore 读取或自动获取 */
    var deviceName: String = ""
        private set

    // Connection state
    private val _isConnected = MutableStateFlow(false)
    /**
     * Set true only in onOpen of the current generation; the heartbeat loop and the backoff loop
     * both use it as their stop condition.
     */
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    // Connection error for UI display
    private val _connectionError = MutableStateFlow<String?>(null)
    /**
     * Only 403 and 401 failures set a message; a later onOpen of the current socket clears it,
     * while other failures leave the previous value.
     */
    val connectionError: StateFlow<String?> = _connectionError.asStateFlow()

    // Incoming messages stream
    private val _incomingMessages = MutableSharedFlow<WSServerMessage>(extraBufferCapacity = 64)
    /**
     * tryEmit never suspends the OkHttp thread: when the 64 extra slots are full because
     * collectors are slow, the message is dropped, and with no collectors it is not kept.
     */
    val incomingMessages: SharedFlow<WSServerMessage> = _incomingMessages.asSharedFlow()

    /**
     * 确保客户端和设备信息已初始化（从 DataStore 读取或生成默认值）
     */
    private suspend fun initClientIdentity() {
        // Client ID
        val storedId = preferencesDataStore.getClientId().firstOrNull()
        // A stored value is reused across launches; only when none is stored is a new ID made and
        // saved.
        clientId = storedId ?: run {
            // Both parts are base 36, so a random value of 100000 becomes "255s" in the
            // "cl_<time>_<random>" form.
            val id = "cl_${System.currentTimeMillis().toString(36)}_${(100000..999999).random().toString(36)}"
            preferencesDataStore.saveClientId(id)
            id
        }
        // Device name
        val storedName = preferencesDataStore.getDeviceName().firstOrNull()
        deviceName = storedName ?: run {
            // A null model falls back to "Device", giving "Android Device".
            val name = "Android ${Build.MODEL ?: "Device"}"
            preferencesDataStore.saveDeviceName(name)
            name
        }
    }

    /**
     * Connect to the WebSocket server
     */
    suspend fun connect(sessionId: String? = null) {
        // Kept so reconnects from the backoff loop or forceReconnect reopen the same session.
        currentSessionId = sessionId
        // Re-arms reconnection after an earlier disconnect().
        shouldReconnect = true

        // 初始化客户端身份信息
        initClientIdentity()

        val baseUrl = preferencesDataStore.getBaseUrl().firstOrNull() ?: "http://10.0.2.2:8080"
        // A missing token becomes empty, and the isNotBlank check below then leaves the token
        // parameter out.
        val token = preferencesDataStore.getToken().firstOrNull() ?: ""

        // Convert http:// to ws://, https:// to wss://
        val wsBase = baseUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://")
            .trimEnd('/')

        val url = buildString {
            append("$wsBase/ws/chat")
            val params = mutableListOf<String>()
            if (token.isNotBlank()) {
                params.add("token=${encode(token)}")
            }
            if (!sessionId.isNullOrBlank()) {
                params.add("session_id=${encode(sessionId)}")
            }
            // 携带客户端身份信息到 WebSocket URL（供服务端识别多设备）
            if (clientId.isNotBlank()) {
                params.add("client_id=${encode(clientId)}")
            }
            if (deviceName.isNotBlank()) {
                params.add("device_name=${encode(deviceName)}")
            }
            // "?" is added only when at least one parameter exists, so with no token and no
            // identity the bare /ws/chat path is used.
            if (params.isNotEmpty()) {
                append("?")
                append(params.joinToString("&"))
            }
        }

        // 递增连接代数，使旧连接的回调自动失效
        val connId = connectionId.incrementAndGet()
        // 仅记录不含查询参数的地址，避免令牌写入日志
        Log.i(TAG, "[#$connId] Connecting to $wsBase/ws/chat")

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Cyrene-Android/${Build.MODEL ?: "Device"}")
            .build()

        // 关闭旧连接而不触发重连（关闭回调会被 connectionId 检查拦截）
        try {
            // The old socket is closed after connectionId was incremented, so its onClosing and
            // onClosed fail the generation check and cannot clear isConnected or schedule a
            // reconnect for the new socket.
            webSocket?.close(1000, "Reconnecting")
        } catch (_: Exception) {}

        // Stops the old heartbeat so it cannot ping or force a reconnect while the new socket is
        // still opening.
        cancelHeartbeat()

        // Each listener captures its own connId, and every callback first compares it with the
        // counter, so only the newest connect() drives the shared state.
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (connectionId.get() != connId) {
                    Log.d(TAG, "[#$connId] onOpen ignored (stale)")
                    return
                }
                Log.i(TAG, "[#$connId] Connected")
                // A new socket starts its silence count now, not at the last message of an
                // earlier one.
                lastMessageReceived = System.currentTimeMillis()
                _isConnected.value = true
                _connectionError.value = null
                // Started after isConnected is true, because the heartbeat loop exits at once
                // otherwise.
                startHeartbeat()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Stale callbacks return before the timestamp is touched, so traffic on an old
                // socket cannot make the new one look alive.
                if (connectionId.get() != connId) return
                lastMessageReceived = System.currentTimeMillis() // 刷新心跳活性计时器
                try {
                    val msg = gson.fromJson(text, WSServerMessage::class.java)
                    // Text that fails to parse is logged and skipped, but the timestamp above was
                    // already refreshed, so it still counts as activity.
                    _incomingMessages.tryEmit(msg)
                } catch (e: Exception) {
                    Log.w(TAG, "[#$connId] Failed to parse message: ${e.message}")
                }
            }

            // Heartbeat stops here but no reconnect is scheduled; that waits for onClosed, which
            // comes once the close is answered.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (connectionId.get() != connId) return
                Log.i(TAG, "[#$connId] Server closing: code=$code reason=$reason")
                _isConnected.value = false
                cancelHeartbeat()
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (connectionId.get() != connId) return
                // response is null when no HTTP reply arrived, so httpCode is null and no error
                // text is set.
                val httpCode = response?.code
                Log.e(TAG, "[#$connId] Failure: ${t.message} (http=$httpCode)", t)
                _isConnected.value = false
                cancelHeartbeat()
                // 403 表示非管理员用户被拒，设置连接错误通知 UI
                if (httpCode == 403) {
                    Log.e(TAG, "[#$connId] WebSocket 403: 仅管理员用户可连接。请使用管理员账户登录。")
                    _connectionError.value = "仅管理员用户可连接"
                } else if (httpCode == 401) {
                    _connectionError.value = "认证失败，请重新登录"
                }
                // Scheduled for 401 and 403 as well, so retries continue with the same stored
                // token until connected or disconnected.
                scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (connectionId.get() != connId) return
                Log.i(TAG, "[#$connId] Closed: code=$code reason=$reason")
                _isConnected.value = false
                cancelHeartbeat()
                // If a backoff loop is already active, this call returns at once and that loop
                // carries on.
                scheduleReconnect()
            }
        })
    }

    /**
     * URLEncoder uses form encoding, so a space becomes "+" and "/" becomes "%2F".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    /**
     * 构建通用的 WSClientMessage（注入客户端标识信息）
     */
    private fun buildMessage(
        type: String,
        sessionId: String? = null,
        mode: String? = null,
        content: String? = null,
        attachments: List<WSAttachment>? = null
    ): WSClientMessage {
        // An explicit sessionId wins, otherwise the session of the last connect() is used; blank
        // identity fields become null, and app_version repeats the User-Agent form
        // "Cyrene-Android/<model>".
        return WSClientMessage(
            type = type,
            session_id = sessionId ?: currentSessionId,
            mode = mode,
            content = content,
            attachments = attachments,
            timestamp = System.currentTimeMillis(),
            client_id = clientId.takeIf { it.isNotBlank() },
            device_name = deviceName.takeIf { it.isNotBlank() },
            app_version = "Cyrene-Android/${Build.MODEL ?: "Device"}"
        )
    }

    /**
     * Send a chat message through WebSocket
     */
    fun sendMessage(content: String, sessionId: String? = null, mode: String = "text", attachments: List<WSAttachment>? = null) {
        val msg = buildMessage(
            type = "message",
            sessionId = sessionId,
            mode = mode,
            content = content,
            attachments = attachments
        )
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * Request the message history of a session
     */
    fun requestHistory(sessionId: String?) {
        // A null sessionId falls back to currentSessionId inside buildMessage.
        val msg = buildMessage(type = "history", sessionId = sessionId)
        if (webSocket != null) {
            webSocket?.send(gson.toJson(msg))
            Log.i(TAG, "History requested for session=$sessionId")
        } else {
            Log.w(TAG, "Cannot request history: WebSocket is null")
        }
    }

    /**
     * Send ping manually
     */
    fun sendPing() {
        // An application-level JSON ping sent by the heartbeat every 15 s, separate from the
        // protocol pings OkHttp sends every 25 s.
        val msg = buildMessage(type = "ping")
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * Send screen context content as a plain text message.
     */
    fun sendScreenContext(content: String, sessionId: String? = null) {
        // Same payload shape as sendMessage with mode "text" and no attachments.
        val msg = buildMessage(type = "message", sessionId = sessionId, mode = "text", content = content)
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * Send voice input (Base64 encoded audio) to the server as a "voice_input" message.
     */
    fun sendVoiceInput(audioBase64: String, sessionId: String? = null, mode: String = "voice_msg") {
        // Built directly because buildMessage takes no audio field; the session fallback and
        // blank-to-null identity rules repeat buildMessage's.
        val msg = WSClientMessage(
            type = "voice_input",
            session_id = sessionId ?: currentSessionId,
            mode = mode,
            audio_base64 = audioBase64,
            timestamp = System.currentTimeMillis(),
            client_id = clientId.takeIf { it.isNotBlank() },
            device_name = deviceName.takeIf { it.isNotBlank() },
            app_version = "Cyrene-Android/${Build.MODEL ?: "Device"}"
        )
        webSocket?.send(gson.toJson(msg))
    }

    /**
     * Force reconnect the WebSocket connection.
     * Clears all existing state (old listener callbacks will be ignored via connectionId)
     * and establishes a fresh connection.
     */
    fun forceReconnect() {
        // Set before launching so the check inside the coroutine reflects this call unless
        // disconnect() runs in between.
        shouldReconnect = true
        // 取消任何进行中的重连
        reconnectJob?.cancel()
        reconnectJob = null
        // Runs on the IO scope because connect() suspends on DataStore reads.
        scope.launch {
            // A disconnect() made since this call was queued stands.
            if (!shouldReconnect) return@launch
            try {
                cancelHeartbeat()
                webSocket?.close(1000, "Reconnecting")
                // Cleared so the close inside connect() has no socket left to close again.
                webSocket = null
                _isConnected.value = false
                // connect() 会递增 connectionId，旧 listener 回调自动失效
                connect(currentSessionId)
            } catch (e: Exception) {
                // The backoff loop retries a connect that failed here.
                Log.e(TAG, "Forced reconnect failed: ${e.message}", e)
                // scheduleReconnect does nothing when shouldReconnect is false or a loop is
                // already active.
                scheduleReconnect()
            }
        }
    }

    /**
     * Disconnect WebSocket
     */
    fun disconnect() {
        // Cleared first so a running backoff loop or a queued forceReconnect coroutine sees it and
        // stops.
        shouldReconnect = false
        reconnectJob?.cancel()
        reconnectJob = null
        cancelHeartbeat()
        try {
            // connectionId is not incremented here, so this socket's onClosed still passes its
            // check, but its scheduleReconnect returns because shouldReconnect is false.
            webSocket?.close(1000, "User disconnected")
        } catch (e: Exception) {
            // Already closed
        }
        webSocket = null
        _isConnected.value = false
    }

    /**
     * Heartbeat: every 15s send a ping while connected.
     * Activity-based dead connection detection: if no messages are received for more
     * than deadConnectionTimeoutMs (30s), the connection is treated as dead and reconnected.
     */
    private fun startHeartbeat() {
        // Cancelling first keeps a single loop even if startHeartbeat is called twice.
        cancelHeartbeat()
        heartbeatJob = scope.launch {
            while (_isConnected.value) {
                // The first ping goes out 15 s after open, not at once.
                delay(15_000)
                if (!_isConnected.value) break

                sendPing()

                // 检测死连接 —— 超过超时阈值未收到任何消息
                val elapsed = System.currentTimeMillis() - lastMessageReceived
                // Example: if the server sends nothing after open, elapsed is about 15000 at the
                // first check and about 30000 at the second, right at the threshold, so the
                // reconnect fires at the second or third check.
                if (elapsed > deadConnectionTimeoutMs) {
                    Log.w(TAG, "No message received for ${elapsed}ms — connection may be dead, forcing reconnect")
                    forceReconnect()
                    // forceReconnect's own coroutine cancels this job via cancelHeartbeat; break
                    // ends the loop first regardless.
                    break
                }
            }
        }
    }

    private fun cancelHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Reconnection with exponential backoff (capped at 30s).
     */
    private fun scheduleReconnect() {
        // One loop serves every failure and close event; calls made while it runs are ignored.
        if (reconnectJob?.isActive == true) return
        if (!shouldReconnect) return

        reconnectJob = scope.launch {
            var attempt = 0
            while (shouldReconnect && !_isConnected.value) {
                // Attempts 0 to 5 wait 1 s, 2 s, 4 s, 8 s, 16 s and then 32 s capped to 30 s;
                // every later attempt waits 30 s, and the count resets only when a new loop
                // starts.
                val delayTime = minOf(
                    (2.0.pow(attempt.toDouble()) * 1000).toLong(),
                    30_000L
                )
                Log.i(TAG, "Reconnecting in ${delayTime}ms (attempt ${attempt + 1})")
                delay(delayTime)
                attempt++

                if (shouldReconnect && !_isConnected.value) {
                    try {
                        // connect() returns once the socket is requested, not opened; the loop
                        // then waits again and rechecks isConnected, and the generation counter
                        // lets only the newest socket drive state.
                        connect(currentSessionId)
                    } catch (e: Exception) {
                        Log.e(TAG, "Reconnect attempt $attempt failed: ${e.message}", e)
                    }
                }
            }
            // Reached when a socket has opened or reconnection was disabled.
            Log.i(TAG, "Reconnect loop ended (connected=${_isConnected.value}, shouldReconnect=$shouldReconnect)")
        }
    }
}
