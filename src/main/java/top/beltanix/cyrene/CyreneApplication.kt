/*
 * Bootstraps the process: it starts Koin with appModule, then counts resumed and paused activities
 * to tell the chat repository when the app enters or leaves the foreground. Two coroutines on an
 * IO scope restore the saved base URL and token into the network interceptors and re-apply root
 * keep-alive when it is enabled. Between them, the keep-alive alarm is scheduled and
 * battery-optimization status is logged. Koin must be started first, because the callbacks,
 * coroutines and getRepo all resolve objects through GlobalContext.
 */
package top.beltanix.cyrene

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.remote.AuthInterceptor
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.di.appModule
import top.beltanix.cyrene.service.KeepAliveReceiver
import top.beltanix.cyrene.util.RootKeepAliveHelper
import top.beltanix.cyrene.util.RuntimeLog

class CyreneApplication : Application() {

    companion object {
        private const val TAG = "CyreneApp"
    }

    /**
     * SupervisorJob keeps a failure in one init coroutine from cancelling the other; the scope is
     * never cancelled and lasts as long as the process.
     */
    private val initScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counts activities between resume and pause, so a change from 0 to 1 marks foreground and a
     * change from 1 to 0 marks background.
     */
    private val activityCount = AtomicInteger(0)

    override fun onCreate() {
        super.onCreate()

        RuntimeLog.general("app", "Application onCreate")

        startKoin {
            androidContext(this@CyreneApplication)
            modules(appModule)
        }

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                // Only the resume that lifts the count to 1 runs the foreground actions;
                // notifications are cancelled before the repository is told.
                if (activityCount.incrementAndGet() == 1) {
                    RuntimeLog.general("app", "App in foreground")
                    getRepo()?.cancelNotifications()
                    getRepo()?.onAppForeground()
                }
            }
            override fun onActivityPaused(activity: Activity) {
                // Background is reported only when the last resumed activity pauses and the count
                // returns to 0.
                if (activityCount.decrementAndGet() == 0) {
                    RuntimeLog.general("app", "App in background")
                    getRepo()?.onAppBackground()
                }
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // firstOrNull reads each stored value once instead of collecting later changes, so edits
        // made after startup are not picked up here.
        initScope.launch {
            val prefs = GlobalContext.get().get<PreferencesDataStore>()
            val urlInterceptor = GlobalContext.get().get<DynamicUrlInterceptor>()
            val authInterceptor = GlobalContext.get().get<AuthInterceptor>()

            // A null or blank URL leaves the interceptor's current base URL unchanged.
            prefs.baseUrl.firstOrNull()?.let { url ->
                if (url.isNotBlank()) urlInterceptor.setBaseUrl(url)
            }

            // Any non-null token is assigned, including an empty one.
            prefs.token.firstOrNull()?.let { token ->
                authInterceptor.token = token
            }
        }

        // Schedule initial keep-alive alarm.
        scheduleInitialKeepAlive()

        // Check battery optimization status.
        checkBatteryOptimization()

        // Root keep-alive: re-apply if the user previously enabled it.
        initScope.launch {
            val prefs = GlobalContext.get().get<PreferencesDataStore>()
            // A missing preference value is treated as disabled.
            val rootEnabled = prefs.getRootKeepAlive().firstOrNull() ?: false
            if (rootEnabled) {
                // When apply fails, isRootAvailable separates a device without root, which is not
                // logged, from a failed attempt on a rooted device, which is.
                if (RootKeepAliveHelper.applyRootKeepAlive(packageName)) {
                    RuntimeLog.general("app", "Root keep-alive re-applied on boot")
                } else if (RootKeepAliveHelper.isRootAvailable()) {
                    // Root is available but apply failed
                    RuntimeLog.general("app", "Root keep-alive re-apply failed despite root being available")
                }
            }
        }
    }

    /**
     * Schedule the keep-alive alarm via [KeepAliveReceiver].
     */
    private fun scheduleInitialKeepAlive() {
        // Any exception from scheduling is logged and swallowed, so onCreate carries on.
        try {
            KeepAliveReceiver.schedule(this)
            RuntimeLog.general("app", "Initial keep-alive alarm scheduled")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule initial keep-alive: ${e.message}")
        }
    }

    /**
     * Check whether the app is exempt from battery optimization
     * and log it if it is not.
     */
    private fun checkBatteryOptimization() {
        // Returns quietly if PowerManager is unavailable; the result is only logged and no
        // exemption is requested.
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Log.i(TAG, "App is NOT exempt from battery optimization")
        }
    }

    /**
     * Returns null instead of throwing when the repository can't be resolved, so the lifecycle
     * callbacks skip their repository calls; it catches Throwable, errors included.
     */
    private fun getRepo(): ChatRepositoryImpl? {
        return try {
            GlobalContext.get().get<ChatRepositoryImpl>()
        } catch (_: Throwable) {
            null
        }
    }
}
