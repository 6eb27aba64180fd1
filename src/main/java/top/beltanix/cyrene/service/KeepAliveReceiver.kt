/*
 * Self-rescheduling alarm. schedule sets one wakeup five minutes ahead. Each delivery reconnects
 * the chat repository if its connection flag is false and then schedules the next. cancel stops
 * the chain because it builds an equal PendingIntent.
 */
package top.beltanix.cyrene.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.util.RuntimeLog

/**
 * Periodic alarm that keeps the WebSocket alive in the background: each firing reconnects a
 * dropped socket and schedules the next one.
 */
class KeepAliveReceiver : BroadcastReceiver() {

    companion object {
        private const val ACTION = "top.beltanix.cyrene.KEEP_ALIVE"
        /**
         * 5 × 60 × 1000 = 300,000 ms.
         */
        private const val INTERVAL_MS = 5 * 60 * 1000L

        /**
         * Same request code, component and action each time, so schedule replaces a pending alarm
         * and cancel matches it.
         */
        private fun pendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, 0,
                Intent(context, KeepAliveReceiver::class.java).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        fun schedule(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            // Allowed to fire in Doze but only once, which is why each delivery schedules again.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS,
                pendingIntent(context)
            )
        }

        fun cancel(context: Context) {
            context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(context))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // Keeps the broadcast alive after onReceive returns, until finish, which the finally block
        // always reaches.
        val result = goAsync()
        scope.launch {
            // The catch takes Throwable, not only Exception, so the finally still schedules the
            // next alarm after any failure.
            try {
                val repo = GlobalContext.get().get<ChatRepositoryImpl>()
                if (!repo.connectionState.value) {
                    RuntimeLog.ws("keepalive", "Alarm: socket down, reconnecting")
                    repo.ensureConnected()
                }
            } catch (e: Throwable) {
                RuntimeLog.ws("keepalive", "Alarm failed: ${e.message}")
            } finally {
                schedule(context)
                result.finish()
            }
        }
    }
}
