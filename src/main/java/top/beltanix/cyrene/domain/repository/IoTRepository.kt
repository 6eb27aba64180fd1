/*
 * Contract for a device list stream, refreshing that list, and sending a control action with an
 * optional value.
 */
package top.beltanix.cyrene.domain.repository

import kotlinx.coroutines.flow.Flow
import top.beltanix.cyrene.domain.model.Device

interface IoTRepository {
    val devices: Flow<List<Device>>
    suspend fun refreshDevices()
    suspend fun controlDevice(deviceId: String, action: String, value: Any? = null): Result<Device>
}
