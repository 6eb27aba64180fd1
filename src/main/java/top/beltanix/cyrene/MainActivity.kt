/*
 * Hosts the whole Compose UI. onCreate picks the start screen from the auth repository, asks for
 * missing microphone and notification permissions, then sets content that themes the navigation
 * graph from two preference flows. onResume refreshes isDefaultAssistant. The graph receives that
 * value along with openAssistantSettings, which sends the user to the system assistant choice.
 */
package top.beltanix.cyrene

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.inject
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.domain.repository.AuthRepository
import top.beltanix.cyrene.ui.navigation.CyreneNavGraph
import top.beltanix.cyrene.ui.navigation.Routes
import top.beltanix.cyrene.ui.theme.CyreneTheme
import top.beltanix.cyrene.util.RuntimeLog

/**
 * Compose host opened by the launcher and by the assistant.
 */
class MainActivity : ComponentActivity() {

    private val prefs: PreferencesDataStore by inject()
    private val authRepository: AuthRepository by inject()

    /**
     * Held as Compose state, so each write from onResume recomposes the navigation graph with the
     * new value.
     */
    private val isDefaultAssistant = mutableStateOf(false)

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * The callback is empty, so the grant outcome is not acted on here.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("voice_assist", false)) {
            RuntimeLog.general("app", "Opened from voice assist")
        }
        // A stored token opens the main screen, otherwise the login screen.
        val startDestination = if (runBlocking { authRepository.isLoggedIn() }) Routes.MAIN else Routes.LOGIN
        requestMissingPermissions()

        setContent {
            // Until the stored values arrive, the first frames use the system dark setting and the
            // pink color.
            val themeMode by prefs.themeMode.collectAsState(initial = "system")
            val themeColor by prefs.getThemeColor().collectAsState(initial = "pink")
            val isDark = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            CyreneTheme(isDark = isDark, themePrefs = themeColor, monet = themeColor == "monet") {
                CyreneNavGraph(
                    navController = rememberNavController(),
                    startDestination = startDestination,
                    isDefaultAssistant = isDefaultAssistant.value,
                    onOpenAssistantSettings = ::openAssistantSettings
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, since the user may come back from the system settings.
        val assistant = Settings.Secure.getString(contentResolver, "assistant")
        // The setting holds a flattened component name, package/class. Only the part before the
        // slash is compared, and a null setting gives false.
        isDefaultAssistant.value = assistant?.substringBefore('/') == packageName
    }

    private fun openAssistantSettings() {
        // If opening the default-apps screen throws, the voice input settings open instead. An
        // exception from that second call is not caught.
        try {
            startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
        } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
        }
    }

    private fun requestMissingPermissions() {
        val missing = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Nothing is launched when both permissions are already granted.
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }
}
