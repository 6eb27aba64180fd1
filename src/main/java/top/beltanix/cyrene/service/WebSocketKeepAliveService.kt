/*
 * Foreground service whose work is to post an ongoing low-importance notification. start and stop
 * are its entry points, and binding returns null. While it runs, the process counts as foreground
 * to the system.
 */
package top.beltanix.cyrene.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import top.beltanix.cyrene.MainActivity
import top.beltanix.cyrene.R
import top.beltanix.cyrene.util.RuntimeLog

/**
 * Foreground service with an ongoing notification; it keeps the process, and so the WebSocket,
 * alive while the app is in the background.
 */
class WebSocketKeepAliveService : Service() {

    companion object {
        private const val CHANNEL_ID = "cyrene_keepalive"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            // startForegroundService requires the service to call startForeground soon after,
            // which each onStartCommand does.
            ContextCompat.startForegroundService(context, Intent(context, WebSocketKeepAliveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WebSocketKeepAliveService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not duplicate it, so repeating this on each
        // start is allowed.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "后台连接", NotificationManager.IMPORTANCE_LOW)
        )
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("保持后台连接中")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // The fixed id means repeated starts replace one notification rather than adding more.
        startForeground(NOTIFICATION_ID, notification)
        RuntimeLog.general("keepalive", "Foreground service started")
        // Asks the system to recreate the service after killing it. The intent is then null, which
        // this method accepts.
        return START_STICKY
    }

    override fun onDestroy() {
        RuntimeLog.general("keepalive", "Foreground service stopped")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
