package top.beltanix.cyrene.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.dto.DeviceDto
import top.beltanix.cyrene.data.remote.dto.IoTControlRequest
import top.beltanix.cyrene.domain.model.Device
import top.beltanix.cyrene.domain.model.DeviceState
import top.beltanix.cyrene.domain.model.DeviceType
import top.beltanix.cyrene.domain.repository.IoTRepository
import top.beltanix.cyrene.service.WebSocketService

class IoTRepositoryImpl(
    private val apiService: ApiService,
    private val webSocketService: WebSocketService
) : IoTRepository {

    private val _devices = MutableStateFlow<List<Device>>(emptyList())

    /**
     * Exposed read-only, so only this class can change the list.
     */
    override val devices: Flow<List<Device>> get() = _devices.asStateFlow()

    override suspend fun controlDevice(deviceId: String, action: String, value: Any?): Result<Device> {
        return try {
            val response = apiService.controlDevice(deviceId, IoTControlRequest(action, value))
            if (response.isSuccessful) {
                val updated = response.body()!!.toDomain()
                // Only the entry with a matching id is replaced. If that device is not listed yet,
                // the list is unchanged, but the updated device is still returned.
                _devices.value = _devices.value.map { if (it.id == deviceId) updated else it }
                Result.success(updated)
            } else {
                Result.failure(Exception("设备控制失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun refreshDevices() {
        try {
            val response = apiService.getDevices()
            if (response.isSuccessful) {
                // A successful response replaces the whole list; a non-2xx status leaves the
                // current list untouched.
                _devices.value = response.body()!!.map { it.toDomain() }
            }
        } catch (e: Exception) {
            // A failed refresh keeps the current device list
        }
    }

    private fun DeviceDto.toDomain() = Device(
        id = id,
        name = name,
        type = try {
            // The type string is upper-cased before being matched against enum constant names, so
            // letter case in the JSON does not matter.
            DeviceType.valueOf(type.uppercase())
        } catch (e: Exception) {
            // A type with no matching constant maps to UNKNOWN instead of failing the whole device
            // conversion.
            DeviceType.UNKNOWN
        },
        state = DeviceState(
            power = state.power,
            brightness = state.brightness,
            temperature = state.temperature,
            humidity = state.humidity,
            colorTemp = state.colorTemp,
            locked = state.locked,
            open = state.open
        ),
        room = room
    )
}
