package top.beltanix.cyrene.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import top.beltanix.cyrene.MainActivity
import top.beltanix.cyrene.R
import top.beltanix.cyrene.domain.model.Message

/**
 * Posts a notification for an assistant reply received while the app is in the background.
 */
class NotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_ID = "cyrene_messages"
    }

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    fun showMessageNotification(message: Message) {
        // Tapping the notification opens the app.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message.content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.content))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        manager.notify(message.id.hashCode(), notification)
    }

    fun cancelAll() {
        manager.cancelAll()
    }
}
