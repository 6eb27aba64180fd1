/*
 * Renders a save icon button that, when tapped, launches a coroutine in the given scope to store
 * the current endpoint through the viewmodel and then shows a confirmation toast.
 */
package top.beltanix.cyrene.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.beltanix.cyrene.viewmodel.SettingsViewModel

class DashScopeEndpointButton(
	private val scope: CoroutineScope,
	private val viewModel: SettingsViewModel,
	private val endpoint: State<String>,
	private val context: Context
) {
	@Composable
	fun Content() {
		FilledTonalIconButton(
			onClick = {
				scope.launch {
					// The endpoint is read at tap time, not at composition, so whatever the input
					// holds at that moment is saved.
					viewModel.saveDashScopeEndpoint(endpoint.value)
					Toast.makeText(context, "端点已保存", Toast.LENGTH_SHORT).show()
				}
			}
		) { Icon(Icons.Default.Save, null) }
	}
}
