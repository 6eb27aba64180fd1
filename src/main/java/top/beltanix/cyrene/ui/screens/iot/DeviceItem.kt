/*
 * Draws one device as a card: its name, an optional room and its type name on the left, a wrapping
 * set of state labels under them, and a power switch on the right. DeviceItem reads the device's
 * state once and passes it to stateLabels, which turns each non-null field into one display
 * string. The switch keeps no checked state of its own and only calls onTogglePower, so the caller
 * must supply an updated device for the change to show.
 */
package top.beltanix.cyrene.ui.screens.iot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.beltanix.cyrene.domain.model.Device
import top.beltanix.cyrene.domain.model.DeviceState

/**
 * The opt-in is required because FlowRow, used below, is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeviceItem(device: Device, onTogglePower: () -> Unit) {
    // One state object feeds both the label list and the switch, so both reflect the same reading.
    val state = device.state
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width the switch does not use, so a long name
            // or many labels cannot push the switch off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = device.name,
                    style = MaterialTheme.typography.titleMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null room draws nothing here, so the type name then stands alone with no
                    // leading gap.
                    device.room?.let { room ->
                        Text(
                            text = room,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The type's name property is shown as it is, with no mapping to other text.
                    Text(
                        text = device.type.name,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Each reported value is its own chip-like label and wraps onto more lines when
                // a device reports many fields.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Labels come in stateLabels' fixed order. For example, power = true and
                    // brightness = 80 with every other field null give exactly two labels: the
                    // "on" string and "亮度 80%". When every field is null the FlowRow stays empty.
                    // Power shows both here as a label and as the switch.
                    stateLabels(state).forEach { label ->
                        Text(
                            text = label,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            // Only devices that report power get a switch; its checked state comes from the
            // server, so it flips once the refreshed state arrives.
            state.power?.let { power ->
                Spacer(Modifier.width(12.dp))
                // The new value that Switch passes to onCheckedChange is ignored, so the caller
                // decides which power state to request.
                Switch(
                    checked = power,
                    onCheckedChange = { onTogglePower() }
                )
            }
        }
    }
}

/** One label per non-null state field, in a fixed order. */
private fun stateLabels(state: DeviceState): List<String> = listOfNotNull(
    state.power?.let { if (it) "开" else "关" },
    state.brightness?.let { "亮度 $it%" },
    state.temperature?.let { "温度 ${it}°C" },
    state.humidity?.let { "湿度 $it%" },
    state.colorTemp?.let { "色温 ${it}K" },
    state.locked?.let { if (it) "已锁" else "未锁" },
    state.open?.let { if (it) "打开" else "关闭" }
)

