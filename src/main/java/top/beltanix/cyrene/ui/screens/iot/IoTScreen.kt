/*
 * Shows the view model's device list with pull-to-refresh. The devices and loading flows are
 * collected as state, the loading flag drives the refresh spinner, and both the pull gesture and
 * each row's power toggle call back into the view model.
 */
package top.beltanix.cyrene.ui.screens.iot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import top.beltanix.cyrene.viewmodel.IoTViewModel

@Composable
fun IoTScreen(viewModel: IoTViewModel = koinViewModel()) {
    val devices by viewModel.devices.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    PullToRefreshBox(
        isRefreshing = isLoading,
        onRefresh = { viewModel.refreshDevices() },
        modifier = Modifier.background(MaterialTheme.colorScheme.background)
    ) {
        // The message shows only when the list is empty and nothing is loading; during a refresh
        // with no devices, an empty list is drawn instead, so the message does not flash under the
        // spinner.
        if (devices.isEmpty() && !isLoading) {
            // Scrollable, so a pull still reaches the refresh box when nothing is listed.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无设备数据\n请确认已连接到服务器",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            LazyColumn {
                // Keying rows by id keeps each row's state tied to its device when a refresh
                // reorders the list; ids must be unique, since the lazy list rejects duplicate
                // keys.
                items(
                    items = devices,
                    key = { it.id }
                ) { device ->
                    DeviceItem(device = device, onTogglePower = { viewModel.togglePower(device) })
                }
            }
        }
    }
}
