/*
 * Contract SttManager drives: start, stop or cancel a session, observing partial text, final
 * results and errors.
 */
package top.beltanix.cyrene.voice.stt

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface SttProvider {
    val isListening: StateFlow<Boolean>
    val partialResult: StateFlow<String>
    val finalResult: SharedFlow<SttResult>
    val onError: SharedFlow<String>

    fun start()
    fun stop()
    fun cancel()
}
