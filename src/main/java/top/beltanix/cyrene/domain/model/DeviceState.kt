package top.beltanix.cyrene.domain.model

/**
 * 设备状态快照。统一了各设备类型的状态字段，未使用的字段为 null。
 */
data class DeviceState(
    val power: Boolean? = null,
    val brightness: Int? = null,
    val temperature: Float? = null,
    val humidity: Float? = null,
    val colorTemp: Int? = null,
    val locked: Boolean? = null,
    val open: Boolean? = null,
)
