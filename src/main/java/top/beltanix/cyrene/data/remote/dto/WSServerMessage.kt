/*
 * Gson shapes for frames received on the chat socket. WSServerMessage is one flat type holding
 * every field any frame type can use. All of its fields are nullable, so a frame with few keys
 * still parses. The nested types hold history entries, multi-part items and tagged items with
 * metadata.
 */
package top.beltanix.cyrene.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * A frame from /ws/chat; which fields are set depends on type.
 */
data class WSServerMessage(
    @SerializedName("type") val type: String?,
    @SerializedName("text") val text: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("message_id") val messageId: String? = null,
    @SerializedName("timestamp") val timestamp: Long? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("msg_type") val msgType: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("thinking_content") val thinkingContent: String? = null,
    @SerializedName("tool_progress") val toolProgress: WSToolProgress? = null,
    @SerializedName("messages") val messages: List<WSHistoryMessage>? = null,
    @SerializedName("multi_messages") val multiMessages: List<WSMultiMessageItem>? = null,
    @SerializedName("review_messages") val reviewMessages: List<WSReviewMessage>? = null,
)

/**
 * Unlike MessageDto, every field is nullable here, id and timestamp included.
 */
data class WSHistoryMessage(
    @SerializedName("id") val id: String?,
    @SerializedName("role") val role: String?,
    @SerializedName("content") val content: String?,
    @SerializedName("msg_type") val msgType: String?,
    @SerializedName("timestamp") val timestamp: Long?,
)

data class WSMultiMessageItem(
    @SerializedName("role") val role: String?,
    @SerializedName("content") val content: String?,
    @SerializedName("msg_type") val msgType: String?,
)

/**
 * Carries both content and text, and both type and msgType, so one shape parses items that use
 * either key.
 */
data class WSReviewMessage(
    @SerializedName("role") val role: String?,
    @SerializedName("content") val content: String?,
    @SerializedName("text") val text: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("msg_type") val msgType: String?,
    @SerializedName("metadata") val metadata: WSReviewMetadata?,
)

/**
 * Only language is mapped; Gson drops other metadata keys.
 */
data class WSReviewMetadata(
    @SerializedName("language") val language: String?,
)
