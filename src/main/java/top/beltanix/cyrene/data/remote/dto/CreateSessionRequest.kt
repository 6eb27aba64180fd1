/*
 * Gson shapes for the session endpoints: the create body, a session as returned, list and message
 * wrappers, and the upload reply.
 */
package top.beltanix.cyrene.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The client supplies id, so the new session is created under an id chosen locally.
 */
data class CreateSessionRequest(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("is_main") val isMain: Boolean,
)

/**
 * Times are numbers here, unlike ProfileResponse.createdAt, which is a string.
 */
data class SessionDto(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("is_main") val isMain: Boolean?,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("updated_at") val updatedAt: Long,
)

/**
 * The list is nullable, so a reply without the key gives null rather than an empty list.
 */
data class SessionListResponse(
    @SerializedName("sessions") val sessions: List<SessionDto>?,
)

data class MessageDto(
    @SerializedName("id") val id: String,
    @SerializedName("role") val role: String,
    @SerializedName("content") val content: String,
    @SerializedName("msg_type") val msgType: String?,
    @SerializedName("created_at") val createdAt: Long,
)

data class SessionMessagesResponse(
    @SerializedName("messages") val messages: List<MessageDto>?,
)

data class FileUploadResponse(
    @SerializedName("id") val id: String?,
    @SerializedName("filename") val filename: String?,
    @SerializedName("size") val size: Long?,
    @SerializedName("url") val url: String?,
)
