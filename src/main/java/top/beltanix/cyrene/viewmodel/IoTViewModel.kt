package top.beltanix.cyrene.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import top.beltanix.cyrene.domain.model.Device
import top.beltanix.cyrene.domain.repository.IoTRepository

class IoTViewModel(
    private val iotRepository: IoTRepository
) : ViewModel() {

    val devices: StateFlow<List<Device>> = iotRepository.devices
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        refreshDevices()
    }

    fun refreshDevices() {
        viewModelScope.launch {
            _isLoading.value = true
            iotRepository.refreshDevices()
            _isLoading.value = false
        }
    }

    /** Switches the device's power to the opposite of its current state. */
    fun togglePower(device: Device) {
        viewModelScope.launch {
            iotRepository.controlDevice(device.id, "power", !(device.state.power ?: false))
        }
    }
}
