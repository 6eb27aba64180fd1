package top.beltanix.cyrene.data.remote.dto

/**
 * A frame sent to /ws/chat; property names are the JSON names.
 */
@Suppress("PropertyName")
data class WSClientMessage(
    val type: String,
    val session_id: String? = null,
    val mode: String? = null,
    val content: String? = null,
    val attachments: List<WSAttachment>? = null,
    val audio_base64: String? = null,
    val timestamp: Long? = null,
    val client_id: String? = null,
    val device_name: String? = null,
    val app_version: String? = null,
)
