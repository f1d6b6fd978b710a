/*
 * Reports whether a background activity start can succeed, answered solely by the overlay
 * permission check in Permissions.
 */
package com.rallalin.agentbridge.control

import android.content.Context
import com.rallalin.agentbridge.permissions.Permissions

/**
 * Starting activities from the background.
 *
 * Android drops such a start silently unless the app holds "Display over other
 * apps", so that grant is the whole answer.
 */
class AppLauncher(private val context: Context) {

    fun canStartFromBackground(): Boolean = Permissions.canDrawOverlays(context)
}
