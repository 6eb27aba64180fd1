/*
 * Recognized text plus flags marking it final or an error.
 */
package top.beltanix.cyrene.voice.stt

data class SttResult(
    val text: String,
    val isFinal: Boolean,
    val isError: Boolean = false
)
