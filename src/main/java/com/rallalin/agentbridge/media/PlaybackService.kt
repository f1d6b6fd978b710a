package com.rallalin.agentbridge.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.ui.MainActivity

/**
 * Exposes the app's player through a [MediaSession] and a media-style notification, so the user can pause from the
 * shade or the lock screen without opening the app.
 *
 * The player is owned by [MediaPlayback], not by this service.
 */
class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the provider posts on CHANNEL_MEDIA, because Android 8+
        // drops notifications sent to an unknown channel. Creating a channel that already exists
        // only refreshes its name and description.
        ensureChannel()

        // The default provider builds the notification from the session itself; it is posted under our own id and
        // channel.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(ID_MEDIA)
                .setChannelId(CHANNEL_MEDIA)
                .build(),
        )

        // There is exactly one session for the whole app, not one per controller.
        val base = Intent(this, MainActivity::class.java)
        // The player belongs to MediaPlayback, so releasing the session in onDestroy leaves the
        // player alive. Android 12+ requires a PendingIntent to state its mutability, hence
        // FLAG_IMMUTABLE.
        val session = MediaSession.Builder(this, MediaPlayback.of(this).ensurePlayer())
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    base,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        mediaSession = session
        // Registering the session lets the service run its notification and foreground state
        // without waiting for a controller to connect.
        addSession(session)

        // Log and record it when Android refuses to run playback as a foreground service.
        setListener(ForegroundRefusal())
    }

    /**
     * Every controller gets the same session. After onDestroy this returns null, which refuses the
     * connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * Swiping the app away stops the service, unless something is actually playing: then playback keeps going.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // The service stops when there is no session, nothing is queued, or playback is paused.
        // For example, it stops if paused with three items queued.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Clearing the field after release makes later onGetSession calls return null instead of a
        // released session.
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_MEDIA, "Media playback", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "The player controls for music and video played on this phone."
                    setShowBadge(false)
                },
            )
        }.onFailure { Log.w(TAG, "could not create the media channel", it) }
    }

    /**
     * [androidx.media3.session.MediaSessionService.Listener.onForegroundServiceStartNotAllowedException] is called when
     * Android has refused to promote this service to a foreground service.
     */
    private inner class ForegroundRefusal : Listener {
        override fun onForegroundServiceStartNotAllowedException() {
            val message = "Playback started but Android refused to let it run as a foreground service, so there is no " +
                "notification and the system may stop it at any moment. Opening Wellbeing AI once, or granting " +
                "Display over other apps, fixes this."
            Log.w(TAG, message)
            // runCatching keeps an event-log failure from skipping noteForegroundRefusal below.
            runCatching { getContainer(this@PlaybackService).eventLog.record("playback_not_foreground", message) }
            MediaPlayback.of(this@PlaybackService).noteForegroundRefusal()
        }
    }

    private companion object {
        const val TAG = "PlaybackService"
        const val CHANNEL_MEDIA = "media_playback"
        /**
         * A notification posted with the same id replaces this one.
         */
        val ID_MEDIA = 1004
    }
}
