/*
 * Restores the background chat connection after the device finishes booting. On the boot broadcast
 * it launches an IO coroutine that waits, reads the stored token through Koin, and stops if there
 * is none. Otherwise it starts WebSocketKeepAliveService, asks the chat repository to connect, and
 * schedules KeepAliveReceiver. Koin must already be started, because GlobalContext supplies the
 * dependencies.
 */
package top.beltanix.cyrene.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl

/**
 * BootReceiver — 开机自启动
 *
 * 功能：开机后自动启动 WebSocketKeepAliveService，恢复后台 WS 连接
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CyreneBoot"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Dispatchers.IO keeps
     * the work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        Log.i(TAG, "Boot completed, restoring background connection")

        scope.launch {
            try {
                // 延迟 5 秒后再启动服务
                delay(5000)

                val prefs = GlobalContext.get().get<PreferencesDataStore>()
                // firstOrNull takes only the current stored value; a null or blank token means
                // there is no logged-in user.
                val token = prefs.getToken().firstOrNull()
                if (token.isNullOrBlank()) {
                    Log.i(TAG, "No auth token, skipping auto-connect")
                    return@launch
                }

                // 使用 WebSocketKeepAliveService 维持连接
                WebSocketKeepAliveService.start(context)

                // 同时尝试立即连接
                val repo = GlobalContext.get().get<ChatRepositoryImpl>()
                repo.ensureConnected()

                Log.i(TAG, "Boot connection restored, connected=${repo.connectionState.value}")

                // 安排 KeepAliveReceiver 定时保活
                KeepAliveReceiver.schedule(context)
                Log.i(TAG, "Background connection restored")
            } catch (e: Throwable) {
                // 捕获所有异常，绝不能让 BOOT_COMPLETED 处理崩溃
                Log.e(TAG, "Failed to restore connection on boot: ${e.message}", e)
                // 仍然尝试启动保活服务
                try { WebSocketKeepAliveService.start(context) } catch (_: Exception) {}
            }
        }
    }
}
