/*
 * Tracks whether the system voice interaction service is ready: the flag turns on in onReady,
 * turns off in onShutdown, and isActive() reads it.
 */
package top.beltanix.cyrene.service

import android.service.voice.VoiceInteractionService
import android.util.Log

/**
 * CyreneRecognitionService — 语音识别服务
 *
 * 记录服务是否已就绪。
 */
class CyreneRecognitionService : VoiceInteractionService() {

    companion object {
        private const val TAG = "CyreneRecognition"

        private var isActive = false

        fun isActive(): Boolean = isActive
    }

    override fun onReady() {
        super.onReady()
        isActive = true
        Log.i(TAG, "Recognition service ready")
    }

    override fun onShutdown() {
        isActive = false
        super.onShutdown()
    }
}
