/*
 * Shows a toggle bound to the auto screen context setting. The switch keeps no state of its own,
 * so it only flips after the viewmodel's save changes the observed state.
 */
package top.beltanix.cyrene.ui.screens.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import top.beltanix.cyrene.viewmodel.SettingsViewModel

class AutoScreenContextSwitch(
    private val viewModel: SettingsViewModel,
    private val autoScreenContext: State<Boolean>
) {
    @Composable
    fun Content() {
        Switch(
            checked = autoScreenContext.value,
            onCheckedChange = { viewModel.saveAutoScreenContext(it) }
        )
    }
}
