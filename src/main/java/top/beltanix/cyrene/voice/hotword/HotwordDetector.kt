/*
 * Keeps only a listening flag, published read-only through isListening. The start, stop and update
 * calls just flip that flag; no audio is examined here, and onDetected is never written in this
 * class.
 */
package top.beltanix.cyrene.voice.hotword

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 热词检测器 (占位实现)
 *
 * 当前仅维护监听状态，不进行实际检测。
 * - 热词变更时提供 updateWakeWord 方法
 */
class HotwordDetector {

    /**
     * Private mutable backing state; outside callers get only the read-only isListening view.
     */
    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val _onDetected = MutableStateFlow(false)
    /** 热词是否已被检测到 */
    val onDetected: StateFlow<Boolean> = _onDetected.asStateFlow()

    /**
     * 开始监听指定热词
     * @param wakeWord 唤醒词文本
     */
    fun startListening(wakeWord: String) {
        _isListening.value = true
    }

    /**
     * 停止监听
     */
    fun stopListening() {
        _isListening.value = false
    }

    /**
     * 热词变更时重新开始监听
     * @param newWord 新的唤醒词
     */
    fun updateWakeWord(newWord: String) {
        // 先停止当前监听，再以新热词重新启动
        stopListening()
        // Leaves the flag true. Because StateFlow conflates values, a slow collector may see only
        // the final true and never the brief false.
        startListening(newWord)
    }

}
