/*
 * Does the same as a DashScopeEndpointButton tap: it saves the current endpoint through the
 * viewmodel and shows a toast, but it runs directly in the caller without launching a coroutine.
 */
package top.beltanix.cyrene.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import top.beltanix.cyrene.viewmodel.SettingsViewModel

class SaveDashScopeEndpointAction(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val endpoint: State<String>
) {
    fun run() {
        viewModel.saveDashScopeEndpoint(endpoint.value)
        Toast.makeText(context, "端点已保存", Toast.LENGTH_SHORT).show()
    }
}
