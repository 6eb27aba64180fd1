/*
 * Streams microphone audio to the DashScope speech recognition WebSocket and turns its replies
 * into flows of interim text, sentence results, errors and a listening flag. start checks the key
 * and permission, ends any earlier session, opens the socket, queues a run-task message and
 * launches an IO coroutine that reads PCM chunks from AudioRecord and sends them as binary frames.
 * Server messages go through handleServerMessage, which updates partialResult and emits to
 * finalResult. stop ends recording and sends finish-task but keeps the socket open until
 * task-finished arrives. A per-connection counter makes listeners of replaced sockets ignore their
 * callbacks, and _isListening both keeps the read loop running and tells stop and cancel whether
 * there is anything to end.
 */
package top.beltanix.cyrene.voice.stt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * DashScope 实时语音识别服务（WebSocket 流式）。
 *
 * 通过 WebSocket 双向通信接口实现实时语音识别：
 * 1. 发送 run-task 指令启动识别
 * 2. 持续发送 PCM 音频数据
 * 3. 接收识别结果 (partial + final)
 * 4. 发送 finish-task 指令结束识别
 *
 * 默认使用 fun-asr-realtime 模型。
 */
class DashScopeSttService(
    private val context: Context
) : SttProvider {

    companion object {
        private const val TAG = "DashScopeSTT"

    }

    /**
     * SupervisorJob keeps a failed recording coroutine from cancelling the scope, and the IO
     * dispatcher suits the blocking AudioRecord.read; shutdown cancels the scope for good.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    /**
     * Incremented for each new socket. Each listener keeps its own number and drops callbacks once
     * a newer connection exists, so a late close or failure of an old socket cannot reset the
     * state of the current session.
     */
    private val connectionId = AtomicInteger(0)

    // 识别状态
    private var taskId: String = ""
    /**
     * Null when no session is open; the recording loop reads it for each chunk, so frames stop
     * being sent once closeWebSocket clears it.
     */
    private var webSocket: WebSocket? = null
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null

    // 状态
    private val _partialResult = MutableStateFlow("")
    override val partialResult: StateFlow<String> = _partialResult.asStateFlow()

    /**
     * tryEmit never suspends: up to 16 results can wait for slow collectors, beyond that tryEmit
     * returns false and the result is dropped, and with no collector the value is discarded.
     */
    private val _finalResult = MutableSharedFlow<SttResult>(extraBufferCapacity = 16)
    override val finalResult: SharedFlow<SttResult> = _finalResult.asSharedFlow()

    /**
     * Error texts use the same non-suspending tryEmit, with room for 8 waiting messages.
     */
    private val _onError = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val onError: SharedFlow<String> = _onError.asSharedFlow()

    /**
     * Set true by start before recording begins and false on cancel, failure, close, task-finished
     * or task-failed; stop alone leaves it true until the server answers.
     */
    private val _isListening = MutableStateFlow(false)
    override val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    // 配置
    var apiKey: String = ""
    var endpoint: String = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"
    var model: String = "fun-asr-realtime"
    /**
     * When true, sentences without sentence_end are also emitted to finalResult with isFinal
     * false; partialResult is updated either way.
     */
    var enableInterimResults: Boolean = true

    // 音频参数
    private val sampleRate = 16000
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val bytesPerSample = 2 // 16-bit = 2 bytes
    /**
     * One chunk is this many milliseconds of audio; the read buffer is sized from it.
     */
    private val chunkMs = 100

    /**
     * Worked number: 16000 samples/s × 2 bytes × 100 ms / 1000 = 3200 bytes per chunk. If the
     * device minimum is larger, that minimum is used and each chunk holds more audio; a negative
     * error code from getMinBufferSize also falls back to 3200.
     */
    private val bufferSize: Int = run {
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        val desiredBufferSize = sampleRate * bytesPerSample * chunkMs / 1000
        minBufferSize.coerceAtLeast(desiredBufferSize)
    }

    /**
     * Key and permission are checked before any state changes, so a failed check leaves a running
     * session untouched.
     */
    override fun start() {
        if (apiKey.isBlank()) {
            Log.w(TAG, "DashScope API key not configured")
            _onError.tryEmit("请先配置 DashScope API Key")
            return
        }

        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            _onError.tryEmit("缺少录音权限")
            return
        }

        // Returns at once when idle; otherwise it tears down the old socket, including one still
        // waiting for task-finished after stop, whose late events the connection counter then
        // ignores.
        cancel()
        taskId = UUID.randomUUID().toString()
        // Must be true before startRecording, because the read loop exits as soon as it sees
        // false.
        _isListening.value = true
        _partialResult.value = ""

        // 启动 WebSocket 连接
        connectWebSocket()

        // 启动录音
        startRecording()
    }

    /**
     * Does nothing when idle; the result of the last sentence still arrives through task-finished.
     */
    override fun stop() {
        if (!_isListening.value) return
        Log.d(TAG, "Stopping recognition, taskId=$taskId")
        stopRecording()
        // Sent only after stopRecording has joined the read coroutine, so it follows the last
        // audio frame.
        sendFinishTask()
        // 不立即断开 WebSocket，等结果返回
    }

    /**
     * Unlike stop, drops any pending result: no finish-task is sent and the socket is closed at
     * once.
     */
    override fun cancel() {
        if (!_isListening.value) return
        Log.d(TAG, "Cancelling recognition, taskId=$taskId")
        stopRecording()
        closeWebSocket()
        _isListening.value = false
        _partialResult.value = ""
    }

    // ============================================================
    // WebSocket 通信
    // ============================================================

    private fun connectWebSocket() {
        // A new client per connection; a zero value turns off OkHttp's read, write and call
        // timeouts so a long or silent session is not cut off.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()

        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .build()

        // Captured by the listener below to tell this connection from any later one.
        val cid = connectionId.incrementAndGet()
        Log.i(TAG, "[#$cid] Connecting to DashScope: $endpoint")

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (connectionId.get() != cid) return
                Log.i(TAG, "[#$cid] Connected")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (connectionId.get() != cid) return
                handleServerMessage(text)
            }

            // Connection errors end the session here, since no task-finished will follow.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (connectionId.get() != cid) return
                Log.e(TAG, "[#$cid] WebSocket failure: ${t.message}", t)
                stopRecording()
                _isListening.value = false
                _onError.tryEmit("语音识别连接失败: ${t.message}")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (connectionId.get() != cid) return
                Log.d(TAG, "[#$cid] Server closing: $code $reason")
            }

            // Covers a close from either side; stopRecording does nothing harmful if recording
            // already ended.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (connectionId.get() != cid) return
                Log.d(TAG, "[#$cid] Closed: $code $reason")
                stopRecording()
                _isListening.value = false
            }
        })
        // Queued ahead of every audio frame from startRecording, which OkHttp sends in order once
        // the handshake is done.
        sendRunTask()
    }

    // ============================================================
    // Client events
    // ============================================================

    private fun sendRunTask() {
        // duplex streaming with raw pcm at the recorder's sample rate; the server must expect the
        // same format the read loop sends.
        val msg: Map<String, Any?> = mapOf(
            "header" to mapOf(
                "action" to "run-task",
                "task_id" to taskId,
                "streaming" to "duplex"
            ),
            "payload" to mapOf(
                "model" to model,
                "parameters" to mapOf(
                    "format" to "pcm",
                    "sample_rate" to sampleRate
                ),
                "input" to emptyMap<String, Any>()
            )
        )

        val json = gson.toJson(msg)
        Log.d(TAG, "Sending run-task: $json")
        // OkHttp queues the text and returns false without sending if the socket is already closed
        // or failing.
        webSocket?.send(json)
    }

    /**
     * Uses the same taskId as run-task, so the server ends the task this session started.
     */
    private fun sendFinishTask() {
        val msg: Map<String, Any?> = mapOf(
            "header" to mapOf(
                "action" to "finish-task",
                "task_id" to taskId
            ),
            "payload" to emptyMap<String, Any>()
        )
        val json = gson.toJson(msg)
        Log.d(TAG, "Sending finish-task: $json")
        webSocket?.send(json)
    }

    // ============================================================
    // Server messages
    // ============================================================

    private fun handleServerMessage(text: String) {
        // Runs on an OkHttp thread; malformed JSON or missing fields are logged or ignored, and
        // events other than the three below change nothing.
        try {
            val response = gson.fromJson(text, DashScopeResponse::class.java)
            val header = response.header ?: return
            val event = header.event ?: return

            when (event) {
                "result-generated" -> {
                    // A result without a sentence or text leaves every state as it was.
                    val sentence = response.payload?.output?.sentence ?: return
                    val resultText = sentence.text ?: return
                    _partialResult.value = resultText

                    val sttResult = SttResult(
                        text = resultText,
                        isFinal = sentence.sentenceEnd ?: true
                    )

                    if (sttResult.isFinal) {
                        _finalResult.tryEmit(sttResult)
                        // A finished sentence is not partial any more, so task-finished does not
                        // send it again.
                        _partialResult.value = ""
                    } else if (enableInterimResults) {
                        _finalResult.tryEmit(sttResult)
                    }
                }
                "task-finished" -> {
                    Log.i(TAG, "Task finished: $taskId")
                    // The last interim text still in partialResult is sent as a final result when
                    // the task ends, provided it is not blank.
                    val finalText = _partialResult.value
                    if (finalText.isNotBlank()) {
                        _finalResult.tryEmit(SttResult(text = finalText, isFinal = true))
                    }
                    closeWebSocket()
                    _isListening.value = false
                }
                "task-failed" -> {
                    // Falls back to a fixed message when the server gives none.
                    val errorMsg = header.errorMessage ?: "语音识别失败"
                    Log.e(TAG, "Task failed: $errorMsg")
                    _onError.tryEmit(errorMsg)
                    // Blocks this socket thread until the read coroutine has ended.
                    stopRecording()
                    closeWebSocket()
                    _isListening.value = false
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse server message: ${e.message}")
        }
    }

    // ============================================================
    // 录音
    // ============================================================

    private fun startRecording() {
        try {
            // VOICE_RECOGNITION asks for input tuned for speech recognition where the device
            // offers it.
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )

            // A bad configuration yields an uninitialised recorder rather than an exception, so
            // the socket already opened by start is closed here too.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord initialization failed")
                record.release()
                closeWebSocket()
                _onError.tryEmit("麦克风初始化失败")
                _isListening.value = false
                return
            }

            record.startRecording()
            audioRecord = record
            Log.d(TAG, "Recording started, bufferSize=$bufferSize")

            // One buffer is reused for every read; copyOf trims it to bytesRead so a short read
            // sends no stale trailing bytes.
            val readBuffer = ByteArray(bufferSize)
            // 录音协程
            recordingJob = scope.launch {
                // Ends on coroutine cancellation, on _isListening turning false, or on a negative
                // read code.
                while (isActive && _isListening.value) {
                    // read returns the byte count, 0 when nothing was read, or a negative error
                    // code; a null recorder counts as an error.
                    val bytesRead = audioRecord?.read(readBuffer, 0, readBuffer.size) ?: -1
                    if (bytesRead > 0) {
                        // 发送音频数据到 WebSocket
                        val audioData = readBuffer.copyOf(bytesRead)
                        webSocket?.let { ws ->
                            try {
                                ws.send(ByteString.of(*audioData))
                            } catch (e: Exception) {
                                Log.w(TAG, "Failed to send audio: ${e.message}")
                            }
                        }
                    } else if (bytesRead < 0) {
                        Log.w(TAG, "AudioRecord read error: $bytesRead")
                        break
                    }
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Missing RECORD_AUDIO permission", e)
            _onError.tryEmit("缺少录音权限")
            _isListening.value = false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording", e)
            _onError.tryEmit("录音启动失败: ${e.message}")
            _isListening.value = false
        }
    }

    /**
     * Calling it again is harmless: a null job and recorder make each step a no-op. runBlocking
     * blocks the calling thread, including OkHttp's listener thread, until the loop ends.
     */
    private fun stopRecording() {
        // The recording job is cancelled and joined before the recorder is stopped and released, so
        // no read runs on a released recorder and no frame follows finish-task.
        runBlocking { recordingJob?.cancelAndJoin() }
        recordingJob = null

        try {
            // stop can throw on a recorder that never started; the catch keeps release errors from
            // escaping to callers.
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing AudioRecord: ${e.message}")
        }
        audioRecord = null
        Log.d(TAG, "Recording stopped")
    }

    /**
     * 1000 is the normal-closure code. The field is cleared at once so later sends do nothing;
     * onClosed still reaches this connection's listener because the counter is unchanged.
     */
    private fun closeWebSocket() {
        try {
            webSocket?.close(1000, "Done")
        } catch (_: Exception) {
        }
        webSocket = null
    }

    /** 释放所有资源 */
    fun shutdown() {
        cancel()
        scope.cancel()
    }
}
