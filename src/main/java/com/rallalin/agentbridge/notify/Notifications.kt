package com.rallalin.agentbridge.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.rallalin.agentbridge.R
import com.rallalin.agentbridge.permissions.Permissions

/**
 * The app's notification channels and the one place it posts from.
 *
 * Posting is skipped, quietly, when the user has turned this app's
 * notifications off; callers that must say so check
 * [Permissions.canPostNotifications] themselves.
 */
object Notifications {

    /** Guard alerts and pages opened behind the lock screen. */
    const val CHANNEL_ALERTS = "guard_alerts"

    /** Reminders, local and from the agent. */
    const val CHANNEL_REMINDERS = "reminders"

    private const val REQ_OPEN_APP = 30

    /** Creating a channel that exists is a no-op, so this runs before every post. */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ALERTS, "Guard alerts", NotificationManager.IMPORTANCE_HIGH),
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_REMINDERS, "Reminders", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /** A reminder with [title] and [text]; tapping it opens the app. */
    fun reminder(context: Context, id: Int, title: String, text: String) {
        val builder = Notification.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context, REQ_OPEN_APP, launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        notify(context, id, builder.build())
    }

    /** Post [notification] under [id], replacing any earlier one with that id. */
    fun notify(context: Context, id: Int, notification: Notification) {
        if (!Permissions.canPostNotifications(context)) return
        createChannels(context)
        context.getSystemService(NotificationManager::class.java)?.notify(id, notification)
    }
}
