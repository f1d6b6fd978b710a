package com.rallalin.agentbridge.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.rallalin.agentbridge.core.NavAction
import com.rallalin.agentbridge.getContainer
import com.rallalin.agentbridge.power.PowerButtonGuard
import com.rallalin.agentbridge.shizuku.ShizukuBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The accessibility guard: the one piece of this app that sees which window
 * is in front and can press the system's own buttons.
 *
 * On every new window it presses send for an armed WhatsApp message, covers
 * a blocked app and sends the user home, closes the power menu while the power guard
 * is armed, and bounces out of this app's App Info and uninstall screens while
 * the uninstall guard is on. It also carries out the agent's navigation.
 */
class GuardAccessibilityService : AccessibilityService() {

    private val appLabel: String by lazy { applicationInfo.loadLabel(packageManager).toString() }

    /** The full-screen stop over a blocked app, while one is up. */
    private var cover: View? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        val type = event.eventType
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        ) return

        // The send button can appear after the chat window itself, so content changes count too.
        WhatsAppAutoSend.onEvent(this, event)
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return

        val pkg = event.packageName?.toString() ?: return
        val container = getContainer(this)
        val state = container.store.state.value
        // Another app in front means the blocked one has left it; the cover's own window does not count.
        if (pkg != packageName) removeCover()

        when {
            state.appBlockActive(System.currentTimeMillis()) && pkg in state.blockedPackages ->
                blockApp(pkg, state.blockUntilEpochMs)

            state.powerGuardArmed && isPowerMenu(event, pkg) -> {
                performGlobalAction(GLOBAL_ACTION_BACK)
                container.eventLog.record("power_menu_dismissed", "closed the power menu while the guard was armed")
            }

            state.uninstallGuardEnabled && isUninstallScreen(event, pkg) -> {
                // Hand the power button back first, so a determined uninstall that gets past
                // this can never leave a phone with a dead power button and no app to fix it.
                if (state.powerGuardArmed) PowerButtonGuard.disarm(this)
                performGlobalAction(GLOBAL_ACTION_HOME)
                container.eventLog.record("uninstall_bounced", "left $pkg (${event.className})")
            }
        }
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Carry out one system navigation; false when the system refused it. */
    fun navigate(action: NavAction): Boolean = when (action) {
        NavAction.BACK -> performGlobalAction(GLOBAL_ACTION_BACK)
        NavAction.HOME -> performGlobalAction(GLOBAL_ACTION_HOME)
        NavAction.RECENTS -> performGlobalAction(GLOBAL_ACTION_RECENTS)
        NavAction.NOTIFICATIONS -> performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
        NavAction.QUICK_SETTINGS -> performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS)
        // GLOBAL_ACTION_LOCK_SCREEN exists from Android 9.
        NavAction.LOCK -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
        NavAction.POWER_MENU -> performGlobalAction(GLOBAL_ACTION_POWER_DIALOG)
        // Back leaves the app's current screen, home takes it out of the foreground.
        NavAction.CLOSE_APP -> {
            performGlobalAction(GLOBAL_ACTION_BACK)
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }

    private fun blockApp(pkg: String, untilEpochMs: Long) {
        val container = getContainer(this)
        if (ShizukuBridge.isReady()) {
            // exec waits for the shell, so it stays off the main thread.
            container.scope.launch(Dispatchers.IO) {
                ShizukuBridge.exec("am force-stop $pkg")
                    .onSuccess { container.eventLog.record("app_blocked", "force-stopped $pkg") }
                    .onFailure {
                        performGlobalAction(GLOBAL_ACTION_HOME)
                        container.eventLog.record("app_blocked", "sent home from $pkg (force-stop failed: ${it.message})")
                    }
            }
        } else {
            showCover(pkg, untilEpochMs)
            performGlobalAction(GLOBAL_ACTION_HOME)
            container.eventLog.record("app_blocked", "sent home from $pkg")
        }
    }

    /** An accessibility overlay, which needs no other permission, saying the app is blocked and until when. */
    private fun showCover(pkg: String, untilEpochMs: Long) {
        removeCover()
        val name = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)) }.getOrDefault(pkg)
        val view = TextView(this).apply {
            text = "$name is blocked until ${DateFormat.getTimeFormat(this@GuardAccessibilityService).format(Date(untilEpochMs))}."
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.BLACK)
        }
        getSystemService(WindowManager::class.java)?.addView(
            view,
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE,
            ),
        )
        cover = view
    }

    private fun removeCover() {
        cover?.let { getSystemService(WindowManager::class.java)?.removeView(it) }
        cover = null
    }

    private fun isPowerMenu(event: AccessibilityEvent, pkg: String): Boolean {
        if (pkg != "android" && pkg != "com.android.systemui") return false
        val cls = event.className?.toString().orEmpty()
        return "GlobalActions" in cls || "PowerMenu" in cls ||
            event.text.any { it?.toString()?.contains("Power off", ignoreCase = true) == true }
    }

    /**
     * This app's App Info page (Settings showing our name next to Uninstall or
     * Force stop — not the special-access pages Setup sends people to), or the
     * system's uninstall confirmation for this app.
     */
    private fun isUninstallScreen(event: AccessibilityEvent, pkg: String): Boolean = when (pkg) {
        "com.android.settings" ->
            shows(appLabel) && (shows("Uninstall") || shows("Force stop"))

        "com.google.android.packageinstaller", "com.android.packageinstaller" ->
            "UninstallerActivity" in event.className?.toString().orEmpty() &&
                (event.text.any { it?.toString()?.contains(appLabel) == true } || shows(appLabel))

        else -> false
    }

    private fun shows(text: String): Boolean =
        rootInActiveWindow?.findAccessibilityNodeInfosByText(text)?.isNotEmpty() == true

    companion object {
        /** The connected service, or null while the guard is off. */
        @Volatile
        var instance: GuardAccessibilityService? = null

        /** Whether the user (or the Shizuku grant) has switched this service on in Settings. */
        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            val me = ComponentName(context, GuardAccessibilityService::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it.trim()) == me }
        }
    }
}
