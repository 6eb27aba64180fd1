/*
 * Gson maps the snake_case header keys onto these nullable fields, and any missing key stays null.
 */
package top.beltanix.cyrene.voice.stt

import com.google.gson.annotations.SerializedName

data class DashScopeHeader(
    @SerializedName("task_id") val taskId: String?,
    @SerializedName("event") val event: String?,
    @SerializedName("action") val action: String?,
    @SerializedName("error_message") val errorMessage: String?,
)
