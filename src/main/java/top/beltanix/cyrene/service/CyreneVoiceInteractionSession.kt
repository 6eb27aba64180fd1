package top.beltanix.cyrene.service

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import top.beltanix.cyrene.MainActivity
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.ui.overlay.OverlayContent
import top.beltanix.cyrene.ui.theme.CyreneTheme
import top.beltanix.cyrene.util.RuntimeLog
import top.beltanix.cyrene.viewmodel.OverlayViewModel

/**
 * Per-invocation session for Cyrene's assist overlay.
 *
 * ViewModel resolved from Koin at creation time; null-safe with fallback.
 */
class CyreneVoiceInteractionSession(context: Context) : VoiceInteractionSession(context), LifecycleOwner, SavedStateRegistryOwner {

    companion object {
        private const val TAG = "CyreneVIS-Session"
    }

    private var overlayViewModel: OverlayViewModel? = null

    // Lifecycle and saved state for the ComposeView hosted in this session.
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateRegistryController: SavedStateRegistryController =
        SavedStateRegistryController.create(this)

    init {
        // Attach and restore must happen while the lifecycle is still INITIALIZED, so they run
        // here before onCreateContentView moves it to CREATED. Passing null restores with no saved
        // state.
        savedStateRegistryController.performAttach()
        savedStateRegistryController.performRestore(null)
    }

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry

    private fun resolveViewModel(): OverlayViewModel? {
        return try {
            GlobalContext.get().get<OverlayViewModel>()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to resolve OverlayViewModel from Koin", e)
            null
        }
    }

    override fun onCreateContentView(): View {
        Log.d(TAG, "onCreateContentView called")
        RuntimeLog.general("overlay", "onCreateContentView")
        overlayViewModel = resolveViewModel()
        if (overlayViewModel == null) {
            Log.w(TAG, "ViewModel unavailable — overlay will be static")
            RuntimeLog.general("overlay", "ViewModel unavailable, overlay static")
        }

        lifecycleRegistry.currentState = Lifecycle.State.CREATED

        // Resolve ViewModel for Compose (may be null in edge cases)
        val vm = overlayViewModel

        // Resolve theme prefs once at content-creation time
        val (isDarkTheme, themeColorKey) = runBlocking {
            // runBlocking holds the calling thread until each preference flow emits once.
            // GlobalContext.get is not caught here, so a failure propagates out of
            // onCreateContentView.
            val prefs = GlobalContext.get().get<PreferencesDataStore>()
            val themeMode = prefs.themeMode.firstOrNull()
            // "pink" is used when no color is stored.
            val themeColor = prefs.themeColor.firstOrNull() ?: "pink"
            // Any theme mode other than "dark" or "light", including null, follows the system
            // night-mode bit.
            val isDark = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            }
            Pair(isDark, themeColor)
        }

        return ComposeView(context).apply {
            // Configure parent window transparency on attach.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // configureWindow can run up to three times per show: on attach, from the
                    // onShow post, and from the onShow fallback. Each call only reapplies the same
                    // background, flags and soft-input mode.
                    configureWindow()
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
            // ComposeView needs LifecycleOwner + SavedStateRegistryOwner
            setViewTreeLifecycleOwner(this@CyreneVoiceInteractionSession)
            setViewTreeSavedStateRegistryOwner(this@CyreneVoiceInteractionSession)
            setContent {
                // Monet is enabled only when the stored color key is exactly "monet".
                CyreneTheme(isDark = isDarkTheme, themePrefs = themeColorKey, monet = (themeColorKey == "monet")) {
                    // With no ViewModel, only the theme wrapper is composed and no overlay content
                    // is shown.
                    vm?.let { viewModel ->
                        val stableOnDismiss = remember(this@CyreneVoiceInteractionSession) {
                            { this@CyreneVoiceInteractionSession.finish() }
                        }
                        val ctx = this@apply
                        // remember keeps the same lambda instance across recompositions, so
                        // OverlayContent does not see a new callback each time.
                        val stableOnOpenApp = remember(ctx) {
                            {
                                val intent = Intent(ctx.context, MainActivity::class.java).apply {
                                    // NEW_TASK is needed because the start comes from the view's
                                    // context rather than from an Activity.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                ctx.context.startActivity(intent)
                            }
                        }
                        OverlayContent(
                            onDismiss = stableOnDismiss,
                            onOpenApp = stableOnOpenApp,
                            vm = viewModel,
                        )
                    }
                }
            }
        }
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Transition lifecycle to STARTED.
        RuntimeLog.general("overlay", "onShow, vm=${overlayViewModel != null}")
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        // Configure window once the decor view is ready; configure directly if
        // the window can't be reached.
        try {
            // The post defers configuration until the decor view's queue runs. If reaching the
            // window throws, configureWindow is called directly, and it catches its own failures.
            window?.window?.let { w ->
                w.decorView?.post { configureWindow() }
            }
        } catch (e: Throwable) {
            configureWindow()
        }

        // Notify ViewModel if auto screen-context is enabled
        val shouldAutoContext = try {
            val prefs = GlobalContext.get().get<PreferencesDataStore>()
            // An absent preference and any lookup failure both count as disabled.
            runBlocking { prefs.autoScreenContext.firstOrNull() } ?: false
        } catch (_: Throwable) { false }

        if (shouldAutoContext) {
            val content = CyreneAccessibilityService.screenContent
            // Blank screen content is not sent, and nothing is sent when the ViewModel is null.
            if (content.isNotBlank()) {
                overlayViewModel?.sendScreenContext(content)
                RuntimeLog.general("overlay", "Screen context sent, len=${content.length}")
            }
        }
    }

    fun configureWindow() {
        try {
            // getWindow returns the session's Dialog; without one the window is left untouched.
            val window = this.window?.window ?: return

            // Fully transparent background
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Allow content to draw behind status bar and navigation bar
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // The deprecation suppression covers only the next statement, so each flag call needs
            // its own.
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            // Don't resize or pan the window for the soft keyboard
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

            Log.d(TAG, "Window configured: transparent bg, translucent status/nav")
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to configure window: ${e.message}")
        }
    }

    override fun onHide() {
        RuntimeLog.general("overlay", "onHide")
        // The lifecycle stops (CREATED) before super.onHide and before the ViewModel is
        // finished; the session may be shown again, so only onDestroy ends it.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onHide()
        overlayViewModel?.finish()
    }

    override fun onDestroy() {
        // A session whose content was never made is still INITIALIZED, which cannot be destroyed.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        }
        super.onDestroy()
    }
}
