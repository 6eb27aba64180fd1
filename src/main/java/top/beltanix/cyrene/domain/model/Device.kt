package top.beltanix.cyrene.domain.model

/**
 * 设备的领域模型。
 */
data class Device(
    val id: String,
    val name: String,
    val type: DeviceType,
    val state: DeviceState,
    val room: String?,
)
