/*
 * Gson-mapped payload holding the output object and usage as an untyped, nullable map.
 */
package top.beltanix.cyrene.voice.stt

import com.google.gson.annotations.SerializedName

data class DashScopePayload(
    @SerializedName("output") val output: DashScopeOutput?,
    @SerializedName("usage") val usage: Map<String, Any>?,
)
