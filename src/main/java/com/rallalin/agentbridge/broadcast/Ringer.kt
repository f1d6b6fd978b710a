/*
 * Plays the default ringtone and a repeating vibration together until stop. start calls stop
 * first, so calling it twice never leaves a second ringtone or waveform running. The Vibrator is
 * looked up once at construction, through VibratorManager from Android 12 and the older service
 * below that. It may be null, in which case only the ringtone plays.
 */
package com.rallalin.agentbridge.broadcast

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * The ring of an incoming voice broadcast: the phone's default ringtone plus a call-like
 * vibration, both until [stop].
 */
class Ringer(context: Context) {

    private val app = context.applicationContext
    /**
     * This is the ringtone the last start began, kept so stop can halt it; it is null while
     * silent.
     */
    private var ringtone: Ringtone? = null

    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            app.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            app.getSystemService(Vibrator::class.java)
        }

    fun start() {
        stop()
        // Each half is tried on its own: a phone with no ringtone set still vibrates, and a
        // refused vibration still rings.
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(app, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Looping exists from API 28; below that the tone plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }.onFailure { Log.w(TAG, "could not play the ringtone", it) }
        runCatching {
            // Repeats from index 0: wait, buzz, pause, buzz, long pause.
            vibrator?.vibrate(VibrationEffect.createWaveform(PATTERN, 0))
        }.onFailure { Log.w(TAG, "could not vibrate", it) }
    }

    fun stop() {
        // Each step is wrapped on its own, so a failing ringtone stop still clears the field and
        // cancels the vibration.
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { vibrator?.cancel() }
    }

    private companion object {
        const val TAG = "Ringer"
        /**
         * Durations are in milliseconds, alternating wait and buzz; one cycle lasts
         * 0+800+400+800+1600 = 3600 ms.
         */
        val PATTERN = longArrayOf(0, 800, 400, 800, 1600)
    }
}
