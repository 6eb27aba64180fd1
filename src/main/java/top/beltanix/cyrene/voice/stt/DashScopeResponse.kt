package top.beltanix.cyrene.voice.stt

import com.google.gson.annotations.SerializedName

// DashScope 响应格式

data class DashScopeResponse(
    @SerializedName("header") val header: DashScopeHeader?,
    @SerializedName("payload") val payload: DashScopePayload?,
)
