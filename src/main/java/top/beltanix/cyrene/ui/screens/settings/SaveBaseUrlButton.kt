/*
 * Renders a save icon button that passes the typed base URL through sanitizeUrl and stores only a
 * non-null result via the viewmodel. Unlike the DashScope buttons, the save runs directly in the
 * click handler, with no coroutine.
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
import top.beltanix.cyrene.viewmodel.SettingsViewModel

class SaveBaseUrlButton(
    private val baseUrl: State<String>,
    private val viewModel: SettingsViewModel,
    private val context: Context
) {
    @Composable
    fun Content() {
        FilledTonalIconButton(
            onClick = {
                val url = sanitizeUrl(baseUrl.value)
                if (url != null) {
                    // The sanitized value is stored, not the raw text in baseUrl.
                    viewModel.saveBaseUrl(url)
                    Toast.makeText(context, "地址已保存", Toast.LENGTH_SHORT).show()
                } else {
                    // This branch runs when sanitizeUrl returns null; nothing is saved here.
                    Toast.makeText(context, "地址格式无效", Toast.LENGTH_SHORT).show()
                }
            }
        ) { Icon(Icons.Default.Save, null) }
    }
}
