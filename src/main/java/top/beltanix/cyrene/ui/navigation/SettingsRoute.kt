/*
 * Builds the settings screen from the state flows of SettingsViewModel, grouped as server,
 * appearance, voice, conversation and other actions. Most controls call a save method on the view
 * model directly. The base URL, DashScope key and endpoint buttons, and the auto screen context
 * switch, are delegated to helper classes that receive the view model and the collected State
 * objects. The server, key, endpoint and model fields write every keystroke into the view model,
 * while the wake word field edits a local buffer that only its save button writes back. Logout
 * clears the whole back stack and then shows the login route.
 */
package top.beltanix.cyrene.ui.navigation

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import org.koin.compose.koinInject
import top.beltanix.cyrene.ui.screens.settings.AutoScreenContextSwitch
import top.beltanix.cyrene.ui.screens.settings.DashScopeApiKeyButton
import top.beltanix.cyrene.ui.screens.settings.DashScopeEndpointButton
import top.beltanix.cyrene.ui.screens.settings.SaveBaseUrlButton
import top.beltanix.cyrene.ui.screens.settings.SaveDashScopeApiKeyAction
import top.beltanix.cyrene.ui.screens.settings.SaveDashScopeEndpointAction
import top.beltanix.cyrene.ui.theme.PresetColorLabels
import top.beltanix.cyrene.viewmodel.SettingsViewModel

/** Theme mode values as stored in preferences, paired with their labels. */
private val ThemeModeOptions = listOf(
    "system" to "跟随系统",
    "light" to "浅色",
    "dark" to "深色"
)

/**
 * These are the stored values for the chat typing indicator; ChatScreen's TypingIndicator draws a
 * bubble only for "bubble" and dots for every other value.
 */
private val TypingIndicatorOptions = listOf(
    "dot" to "圆点",
    "bubble" to "气泡"
)

/**
 * Each chip group marks an option selected by comparing the collected preference string with that
 * option's stored value, so a stored value that matches no option leaves every chip in its group
 * unselected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsRoute(navController: NavHostController) {
    // The view model is taken with koinInject from Koin's ordinary definitions; ChatScreen
    // resolves the same type the same way to read enterToSend and the typing indicator style.
    val viewModel: SettingsViewModel = koinInject()
    val context = LocalContext.current
    // The scope is handed only to the DashScope key and endpoint buttons, which take it as a
    // constructor argument.
    val scope = rememberCoroutineScope()

    // The button and action helpers read .value at click time, so they get the State objects.
    val baseUrlState = viewModel.baseUrl.collectAsState()
    val apiKeyState = viewModel.dashScopeApiKey.collectAsState()
    val endpointState = viewModel.dashScopeEndpoint.collectAsState()
    val autoScreenContextState = viewModel.autoScreenContext.collectAsState()
    // Values read only during composition are unwrapped with by delegation, so a change in any of
    // them recomposes this screen.
    val themeMode by viewModel.themeMode.collectAsState()
    val themeColor by viewModel.themeColor.collectAsState()
    val wakeWord by viewModel.wakeWord.collectAsState()
    val dashScopeModel by viewModel.dashScopeModel.collectAsState()
    val typingIndicatorStyle by viewModel.typingIndicatorStyle.collectAsState()
    val enterToSend by viewModel.enterToSend.collectAsState()

    // Local edit buffer; re-seeded whenever the saved wake word changes (e.g. after it loads).
    var wakeWordInput by remember(wakeWord) { mutableStateOf(wakeWord) }

    // The Scaffold's inner padding is applied before verticalScroll, so the scrolling column stays
    // below the top bar and never slides under it.
    Scaffold(
        topBar = {
            BackTopBar("设置", navController)
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ── 服务器 ──
            SettingField("服务器地址", field = { modifier ->
                OutlinedTextField(
                    value = baseUrlState.value,
                    onValueChange = viewModel::updateBaseUrlInput,
                    singleLine = true,
                    modifier = modifier
                )
            }) {
                // The server field writes every keystroke through updateBaseUrlInput, so the state
                // this button receives already holds the edited text rather than a separately
                // buffered copy.
                SaveBaseUrlButton(baseUrlState, viewModel, context).Content()
            }

            // ── 外观 ──
            SettingLabel("主题模式")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tap saves at once; the chip becomes selected only when themeMode emits the new
                // value, because no local selection state is kept.
                ThemeModeOptions.forEach { (value, label) ->
                    FilterChip(
                        selected = themeMode == value,
                        onClick = { viewModel.saveThemeMode(value) },
                        label = { Text(label) }
                    )
                }
            }

            SettingLabel("主题色")
            // Nine presets do not fit one line, so the chip row scrolls sideways.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // PresetColorLabels supplies key and label pairs; saveThemeColor receives the key,
                // and themeColor is compared against the same key.
                PresetColorLabels.forEach { (key, label) ->
                    FilterChip(
                        selected = themeColor == key,
                        onClick = { viewModel.saveThemeColor(key) },
                        label = { Text(label) }
                    )
                }
            }

            // ── 语音 ──
            SettingField("唤醒词", field = { modifier ->
                OutlinedTextField(
                    value = wakeWordInput,
                    onValueChange = { wakeWordInput = it },
                    singleLine = true,
                    modifier = modifier
                )
            }) {
                // Saves the local buffer, not the stored value. Because the buffer is remembered
                // with wakeWord as its key, any change to the stored wake word replaces text that
                // was typed but not yet saved. The toast is shown straight after the call, without
                // waiting for any result.
                FilledTonalIconButton(onClick = {
                    viewModel.saveWakeWord(wakeWordInput)
                    Toast.makeText(context, "唤醒词已保存", Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Default.Save, contentDescription = "保存唤醒词")
                }
            }

            // The keyboard's Done action builds a SaveDashScopeApiKeyAction and runs it, while the
            // trailing button is a separate helper that also takes the coroutine scope; both read
            // the key from apiKeyState.
            SettingField("DashScope API Key", field = { modifier ->
                OutlinedTextField(
                    value = apiKeyState.value,
                    onValueChange = viewModel::updateDashScopeApiKeyInput,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { SaveDashScopeApiKeyAction(viewModel, context, apiKeyState).run() }
                    ),
                    modifier = modifier
                )
            }) {
                DashScopeApiKeyButton(scope, viewModel, apiKeyState, context).Content()
            }

            // The endpoint field follows the same pattern as the key field: it edits through the
            // view model, saves on Done through an action object, and saves through a helper
            // button that takes the scope.
            SettingField("DashScope 端点", field = { modifier ->
                OutlinedTextField(
                    value = endpointState.value,
                    onValueChange = viewModel::updateDashScopeEndpointInput,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { SaveDashScopeEndpointAction(viewModel, context, endpointState).run() }
                    ),
                    modifier = modifier
                )
            }) {
                DashScopeEndpointButton(scope, viewModel, endpointState, context).Content()
            }

            // There is no local buffer here: every keystroke goes to updateDashScopeModelInput and
            // the field shows dashScopeModel, so the save button passes whatever the flow
            // currently holds.
            SettingField("DashScope 模型", field = { modifier ->
                OutlinedTextField(
                    value = dashScopeModel,
                    onValueChange = viewModel::updateDashScopeModelInput,
                    singleLine = true,
                    modifier = modifier
                )
            }) {
                FilledTonalIconButton(onClick = {
                    viewModel.saveDashScopeModel(dashScopeModel)
                    Toast.makeText(context, "模型已保存", Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Default.Save, contentDescription = "保存模型")
                }
            }

            // ── 对话 ──
            SettingRow("自动屏幕上下文") {
                // The switch helper receives the view model and the State object, and reading and
                // toggling the value are left to it.
                AutoScreenContextSwitch(viewModel, autoScreenContextState).Content()
            }

            SettingLabel("输入指示器样式")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Like the theme mode chips, a tap saves immediately and the selection follows the
                // collected typingIndicatorStyle.
                TypingIndicatorOptions.forEach { (value, label) ->
                    FilterChip(
                        selected = typingIndicatorStyle == value,
                        onClick = { viewModel.saveTypingIndicatorStyle(value) },
                        label = { Text(label) }
                    )
                }
            }

            // Toggling saves immediately; ChatScreen reads this value to choose between a
            // single-line field that sends on the keyboard action and a field of up to four lines.
            SettingRow("回车发送") {
                Switch(
                    checked = enterToSend,
                    onCheckedChange = { viewModel.saveEnterToSend(it) }
                )
            }

            // ── 其他 ──
            TextButton(onClick = { navController.navigate(Routes.KEEP_ALIVE) }) {
                Text("保活设置")
            }

            // The toast appears as soon as clearLocalMessages returns, independent of how the
            // clear itself completes.
            Button(
                onClick = {
                    viewModel.clearLocalMessages()
                    Toast.makeText(context, "本地消息已清空", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("清空本地消息")
            }

            // logout is a plain call that returns before navigate runs, so the login route is
            // shown straight after it.
            Button(
                onClick = {
                    viewModel.logout()
                    // popUpTo(0) clears the whole back stack, so back from login leaves the app.
                    navController.navigate(Routes.LOGIN) {
                        popUpTo(0) { inclusive = true }
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                ),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("退出登录")
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

/** A label over a text field with its save button beside it. */
@Composable
private fun SettingField(label: String, field: @Composable (Modifier) -> Unit, button: @Composable () -> Unit) {
    SettingLabel(label)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // weight(1f) comes from the Row scope and is passed into the field, so the field takes all
        // the width the button leaves.
        field(Modifier.weight(1f))
        button()
    }
}

/**
 * This title is shared by the chip groups and SettingField, and its top padding separates it from
 * the control above.
 */
@Composable
private fun SettingLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/** A label on the left with a trailing control such as a Switch. */
@Composable
private fun SettingRow(label: String, control: @Composable () -> Unit) {
    // The label carries weight(1f), which pushes the control to the trailing edge however long the
    // label is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f)
        )
        control()
    }
}

/** Top bar of the secondary screens: the title and a back button. */
@Composable
internal fun BackTopBar(title: String, navController: NavHostController) {
    // popBackStack removes only the top entry; when nothing can be popped it returns false and the
    // current screen remains.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        }
    )
}
