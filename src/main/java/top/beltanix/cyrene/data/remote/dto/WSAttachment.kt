/*
 * One file attached to a chat socket frame. fileId is the only optional field and defaults to
 * null.
 */
package top.beltanix.cyrene.data.remote.dto

import com.google.gson.annotations.SerializedName

data class WSAttachment(
    @SerializedName("type") val type: String,
    @SerializedName("file_id") val fileId: String? = null,
    @SerializedName("url") val url: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("size") val size: Long,
)
