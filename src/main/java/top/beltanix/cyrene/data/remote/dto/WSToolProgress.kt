/*
 * Carries one Gson-decoded JSON message with tool_name, status, detail, message and progress keys;
 * every field is nullable, so absent keys stay null.
 */
package top.beltanix.cyrene.data.remote.dto

import com.google.gson.annotations.SerializedName

data class WSToolProgress(
    @SerializedName("tool_name") val toolName: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("detail") val detail: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("progress") val progress: Int? = null
)
