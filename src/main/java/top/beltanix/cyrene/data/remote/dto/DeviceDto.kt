/*
 * Gson shapes for IoT devices: a device with its current state, and the body sent to control one.
 */
package top.beltanix.cyrene.data.remote.dto

import com.google.gson.annotations.SerializedName

data class DeviceDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String,
    @SerializedName("room") val room: String?,
    @SerializedName("state") val state: DeviceStateDto,
)

/**
 * Every field defaults to null, so a state holds only the keys the server sent.
 */
data class DeviceStateDto(
    @SerializedName("power") val power: Boolean? = null,
    @SerializedName("brightness") val brightness: Int? = null,
    @SerializedName("temperature") val temperature: Float? = null,
    @SerializedName("humidity") val humidity: Float? = null,
    @SerializedName("color_temp") val colorTemp: Int? = null,
    @SerializedName("locked") val locked: Boolean? = null,
    @SerializedName("open") val open: Boolean? = null,
)

/**
 * value is Any?, so Gson writes whatever the caller passes, for example a Boolean or an Int.
 */
data class IoTControlRequest(
    @SerializedName("action") val action: String,
    @SerializedName("value") val value: Any?,
)
