/*
 * Does the same as a DashScopeApiKeyButton tap: it saves the current key through the viewmodel and
 * shows a toast, but it runs directly in the caller without launching a coroutine.
 */
package top.beltanix.cyrene.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import top.beltanix.cyrene.viewmodel.SettingsViewModel

class SaveDashScopeApiKeyAction(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val apiKey: State<String>
) {
    fun run() {
        viewModel.saveDashScopeApiKey(apiKey.value)
        Toast.makeText(context, "API Key 已保存", Toast.LENGTH_SHORT).show()
    }
}
