package com.rallalin.agentbridge.permissions

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * The grants this app lives on, each read fresh from the system: several are
 * special-access switches the user can flip in Settings at any moment.
 */
object Permissions {

    /** "Display over other apps" — what lets a background app start an activity. */
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Notifications are on for this app, and on Android 13+ the runtime permission is held. */
    fun canPostNotifications(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Do Not Disturb access, needed to silence the ringer or change DND. */
    fun hasNotificationPolicyAccess(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true

    /** "Modify system settings" — brightness, screen timeout, auto-rotate. */
    fun canWriteSettings(context: Context): Boolean = Settings.System.canWrite(context)

    /** The one-time ADB (or Shizuku) grant that lets the app write Settings.Global/Secure. */
    fun hasWriteSecureSettings(context: Context): Boolean =
        granted(context, Manifest.permission.WRITE_SECURE_SETTINGS)

    /** Either location permission. */
    fun hasLocation(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
