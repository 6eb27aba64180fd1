/*
 * Keep-alive settings screen in two parts. The battery part shows whether the app is exempt from
 * battery optimization and opens the system request dialog. Its status is re-read on each resume
 * by bumping a counter that keys a remember. The root part probes for su once off the main thread
 * and shows the result. Its switch is bound to the shared SettingsViewModel: toggling saves the
 * preference, then applies or removes the root measures on IO and shows the outcome.
 */
package top.beltanix.cyrene.ui.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import top.beltanix.cyrene.util.RootKeepAliveHelper
import top.beltanix.cyrene.viewmodel.SettingsViewModel

@Composable
fun KeepAliveRoute(navController: NavHostController) {
    // koinInject resolves the AppModule singleton, so this is the same SettingsViewModel other
    // screens use, and its state outlives this screen.
    val viewModel: SettingsViewModel = koinInject()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pkg = context.packageName

    val rootKeepAlive by viewModel.rootKeepAlive.collectAsState()

    // Bumped on every resume, so the status is re-read after returning from the system dialog.
    var batteryCheckKey by remember { mutableIntStateOf(0) }
    // Recomputed only when batteryCheckKey changes; the first composition reads it with key 0.
    val ignoringBattery = remember(batteryCheckKey) { isIgnoringBatteryOptimizations(context) }
    // ON_RESUME is also delivered when the screen first reaches resumed. The key therefore becomes
    // 1 right after entry, and the status is read a second time.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { batteryCheckKey++ }

    // null while the su probe is still running.
    var rootAvailable by remember { mutableStateOf<Boolean?>(null) }
    // Outcome of the last toggle; null until the switch is first used.
    var rootResult by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the probe runs once while the screen stays in composition.
    LaunchedEffect(Unit) {
        // The probe may exec "which su", so it stays off the main thread.
        rootAvailable = withContext(Dispatchers.IO) { RootKeepAliveHelper.isRootAvailable() }
    }

    Scaffold(
        topBar = {
            BackTopBar("保活设置", navController)
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── 电池优化 ──
            Text(
                text = "电池优化",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                text = if (ignoringBattery) "已忽略电池优化" else "未忽略电池优化",
                style = MaterialTheme.typography.bodyLarge
            )
            Button(
                onClick = {
                    val started = runCatching {
                        // Targets this package only. If no activity handles the intent,
                        // startActivity throws and runCatching turns that into started = false.
                        val intent = Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$pkg")
                        )
                        context.startActivity(intent)
                    }.isSuccess
                    if (!started) {
                        // Shown only when the dialog could not be opened; a dialog the user
                        // declines still counts as started.
                        Toast.makeText(context, "无法打开电池优化设置", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("请求忽略电池优化")
            }

            // ── Root ──
            Text(
                text = "Root",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 8.dp)
            )
            // null lasts until the LaunchedEffect probe returns; then true or false picks the
            // label.
            Text(
                text = when (rootAvailable) {
                    null -> "正在检测 Root…"
                    true -> "Root 可用"
                    false -> "Root 不可用"
                },
                style = MaterialTheme.typography.bodyLarge
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Root 保活",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f)
                )
                // checked follows the view model flow rather than local state, so the switch moves
                // only when that flow emits the new value.
                Switch(
                    checked = rootKeepAlive,
                    onCheckedChange = { enabled ->
                        // The preference is saved first; the su commands run afterwards off the
                        // main thread and only their outcome is reported.
                        viewModel.saveRootKeepAlive(enabled)
                        scope.launch {
                            // The helper runs on IO, and its Boolean comes back on the main thread
                            // before rootResult is set.
                            val ok = withContext(Dispatchers.IO) {
                                if (enabled) {
                                    RootKeepAliveHelper.applyRootKeepAlive(pkg)
                                } else {
                                    RootKeepAliveHelper.removeRootKeepAlive(pkg)
                                }
                            }
                            // Failure is checked first, so a failed enable and a failed disable
                            // show the same text.
                            rootResult = when {
                                !ok -> "操作失败"
                                enabled -> "Root 保活已应用"
                                else -> "Root 保活已移除"
                            }
                        }
                    }
                )
            }
            // The color is picked by comparing the text with the failure string set above.
            // Changing one of the two strings without the other loses the error color.
            rootResult?.let { msg ->
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (msg == "操作失败") {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
        }
    }
}

/** False when the power service is missing, as it can be under tests. */
private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
    // Any exception from the check also gives false, so the screen shows not exempt instead of
    // crashing.
    return runCatching { pm.isIgnoringBatteryOptimizations(context.packageName) }.getOrDefault(false)
}
