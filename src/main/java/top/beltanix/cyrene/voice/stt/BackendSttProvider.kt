/*
 * Records 16 kHz mono 16-bit PCM from the microphone into an in-memory buffer on an IO coroutine.
 * On stop(), the whole buffer is Base64-encoded and passed to ChatRepository.sendVoiceInput. No
 * recognized text comes back through this class: partialResult is only cleared, and all problems
 * go to onError. The expected order is start() followed by stop() or cancel(). Calling start()
 * again first cancels any recording still running. isListening both reports the state and acts as
 * the read loop's run condition, and shutdown() ends the coroutine scope for good.
 */
package top.beltanix.cyrene.voice.stt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import top.beltanix.cyrene.domain.repository.ChatRepository

/**
 * 服务端录音 Provider
 *
 * 录制 16kHz PCM 原始音频，停止录音后
 * 将音频发送给后端进行语音识别。
 */
class BackendSttProvider(
    private val context: Context,
    private val chatRepository: ChatRepository
) : SttProvider {

    // region 实例字段
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null
    /**
     * SupervisorJob keeps one failed read or send coroutine from cancelling the scope and its
     * other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Written by the read loop on an IO thread and read or reset by stop() and cancel().
     * stopRecording joins the loop before either of those touches the buffer.
     */
    private val audioBuffer = ByteArrayOutputStream()

    private val _partialResult = MutableStateFlow("")
    override val partialResult: StateFlow<String> = _partialResult.asStateFlow()

    private val _finalResult = MutableSharedFlow<SttResult>(extraBufferCapacity = 8)
    override val finalResult: SharedFlow<SttResult> = _finalResult.asSharedFlow()

    /**
     * With subscribers present, up to 8 messages wait for slow collectors before tryEmit drops
     * one. With no subscribers, emitted values are simply discarded.
     */
    private val _onError = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val onError: SharedFlow<String> = _onError.asSharedFlow()

    private val _isListening = MutableStateFlow(false)
    override val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val sampleRate = 16000
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    /**
     * Sized in bytes. The floor of 3200 equals 16000 samples/s × 2 bytes × 0.1 s, i.e. 100 ms of
     * audio. It also replaces the negative error codes that getMinBufferSize can return.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(
        sampleRate, channelConfig, audioFormat
    ).coerceAtLeast(3200)
    // endregion

    companion object {
        private const val TAG = "BackendSTT"
    }

    /**
     * 开始录音，将 PCM 音频缓存在本地，
     * 调用 stop() 后发送给服务端
     */
    override fun start() {
        // 检查录音权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            _onError.tryEmit("缺少录音权限")
            return
        }

        // Stops and discards any recording still in progress. It returns at once when nothing is
        // being recorded.
        cancel()
        // Must be set before the loop is launched, because the loop condition reads this flag and
        // would otherwise exit on its first check.
        _isListening.value = true
        _partialResult.value = ""
        audioBuffer.reset()

        try {
            @Suppress("MissingPermission")
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRate, channelConfig, audioFormat, bufferSize
            )
            // A bad configuration can leave the object uninitialized without throwing, so the
            // state is checked before use.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord init failed")
                record.release()
                _onError.tryEmit("麦克风初始化失败")
                _isListening.value = false
                return
            }
            record.startRecording()
            audioRecord = record

            recordingJob = scope.launch {
                val readBuf = ByteArray(bufferSize)
                // Exits on cancellation, when isListening turns false, or on a negative read
                // error. A read of zero bytes is simply retried.
                while (isActive && _isListening.value) {
                    // Once audioRecord has been cleared, the -1 fallback ends the loop.
                    val read = audioRecord?.read(readBuf, 0, readBuf.size) ?: -1
                    if (read > 0) {
                        audioBuffer.write(readBuf, 0, read)
                    } else if (read < 0) {
                        break
                    }
                }
            }
        } catch (e: SecurityException) {
            _onError.tryEmit("缺少录音权限")
            _isListening.value = false
        } catch (e: Exception) {
            Log.e(TAG, "Recording error", e)
            _onError.tryEmit("录音失败: ${e.message}")
            _isListening.value = false
        }
    }

    /**
     * 停止录音并将音频发送给服务端识别。
     */
    override fun stop() {
        // Makes stop() a no-op after cancel() or after a failed start().
        if (!_isListening.value) return
        Log.d(TAG, "Stopping recording")
        // Stop AudioRecord
        stopRecording()

        // Taken after the join in stopRecording, so it includes the final chunk the loop wrote.
        val audioBytes = audioBuffer.toByteArray()
        if (audioBytes.isEmpty()) {
            Log.w(TAG, "No audio data recorded")
            _isListening.value = false
            _onError.tryEmit("未录制到语音")
            return
        }

        // Cleared before the upload starts, so observers see recording as ended while the send is
        // still running.
        _isListening.value = false

        // Send the recorded audio to the backend for recognition
        scope.launch {
            try {
                // NO_WRAP produces a single line with no line breaks.
                val audioBase64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
                chatRepository.sendVoiceInput(audioBase64, "voice_msg")
                Log.d(TAG, "Sent ${audioBytes.size} bytes of audio to backend")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send voice input", e)
                _onError.tryEmit("发送语音失败: ${e.message}")
            }
        }
    }

    /**
     * 取消录音，丢弃本地缓存音频
     */
    override fun cancel() {
        if (!_isListening.value) return
        Log.d(TAG, "Cancelling recording")
        stopRecording()
        audioBuffer.reset()
        _isListening.value = false
        _partialResult.value = ""
    }

    /**
     * Release errors are only logged, so the fields are always cleared. The read loop is joined
     * first, so the recorder is not released under a read and the buffer holds its last write.
     */
    private fun stopRecording() {
        // Blocks the calling thread. The loop checks isActive only between reads, so the wait can
        // last up to one blocking read of bufferSize bytes.
        runBlocking { recordingJob?.cancelAndJoin() }
        recordingJob = null
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing AudioRecord: ${e.message}")
        }
        audioRecord = null
    }

    /** Clean up scope when no longer needed. */
    fun shutdown() {
        // Runs first so the recorder is released; cancelling the scope then also aborts any upload
        // still in flight.
        cancel()
        scope.cancel()
    }

}
