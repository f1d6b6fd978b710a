package com.rallalin.agentbridge.shizuku

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.rallalin.agentbridge.accessibility.GuardAccessibilityService
import rikka.shizuku.Shizuku

/**
 * Talks to Shizuku.
 *
 * A process launched through Shizuku runs with shell rights, which can grant this app permissions and
 * appops it cannot grant itself, such as `WRITE_SECURE_SETTINGS` and usage access.
 *
 * So the companion asks Shizuku for a shell process and runs `pm grant`/`appops set` itself.
 *
 * The process is started through Shizuku's non-public `newProcess`, reached by reflection. This class is
 * the only place it's used. Every method checks [isReady] first.
 */
object ShizukuBridge {

    private const val TAG = "ShizukuBridge"

    /** Runtime permissions handed over with `pm grant`. */
    private val RUNTIME_PERMISSIONS = listOf(
        "android.permission.WRITE_SECURE_SETTINGS",
        "android.permission.POST_NOTIFICATIONS",
        "android.permission.READ_CONTACTS",
        "android.permission.CALL_PHONE",
        "android.permission.SEND_SMS",
    )

    /** The appops switched to `allow` with `appops set`. */
    private val APP_OPS = listOf(
        "SYSTEM_ALERT_WINDOW",
        "GET_USAGE_STATS",
        "WRITE_SETTINGS",
    )

    /** True iff we can issue Shizuku commands right now. */
    fun isReady(): Boolean = try {
        // Any throwable, such as a binder not yet received, counts as not ready.
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (e: Throwable) {
        false
    }

    /** Shizuku is installed and running, we just don't have its permission yet. */
    fun isAwaitingPermission(): Boolean = try {
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED
    } catch (e: Throwable) {
        false
    }

    /** Shizuku's binder is reachable (service running). */
    fun isRunning(): Boolean = try { Shizuku.pingBinder() } catch (e: Throwable) { false }

    /** Pop Shizuku's own permission dialog. */
    fun requestPermission() {
        // A failure is only logged, so callers get no signal that the dialog did not appear.
        runCatching { Shizuku.requestPermission(PERMISSION_REQUEST_CODE) }
            .onFailure { Log.w(TAG, "could not request Shizuku permission", it) }
    }

    /** Grants `WRITE_SECURE_SETTINGS` from inside the app.
     *  Returns the shell output, or a failure if `pm grant` fails. */
    fun grantWriteSecureSettings(packageName: String): Result<String> =
        exec("pm grant $packageName android.permission.WRITE_SECURE_SETTINGS")

    /** What the "set it all up" button did, for the card to show. */
    data class GrantReport(val granted: List<String>, val refused: List<String>) {
        val summary: String
            get() = when {
                refused.isEmpty() -> "Granted all ${granted.size} — nothing left to tap."
                // Reached only when something was refused, so it shows just the first refusal with
                // its reason.
                granted.isEmpty() -> "Nothing could be granted: ${refused.first()}"
                else -> "Granted ${granted.size}; ${refused.size} refused: " +
                    refused.joinToString("; ") { it.substringBefore(" (") }
            }
    }

    /**
     * Grants the runtime permissions, the appops, Do Not Disturb access and the accessibility service.
     *
     * Each grant is independent and a failure on one must not stop the others — `appops set` on a restricted
     * op refusing is not a reason to leave `READ_CONTACTS` ungranted, and the report has to say *which* ones
     * didn't take so the card can explain them one at a time instead of throwing the whole batch away.
     */
    fun grantEverything(context: Context): Result<GrantReport> = runCatching {
        // This fails the whole report before any command runs. Per-command failures are only
        // caught later, in attempt.
        if (!isReady()) error("Shizuku is not running or has not granted permission")
        val packageName = context.packageName
        val granted = mutableListOf<String>()
        val refused = mutableListOf<String>()

        fun attempt(label: String, command: String) {
            // exec never throws, so one refused grant cannot stop the ones after it.
            exec(command)
                .onSuccess { granted += label }
                .onFailure { refused += "$label (${it.message?.take(60)})" }
        }

        // The label is the name after the last dot, e.g. "READ_CONTACTS". The full name goes to pm
        // grant.
        RUNTIME_PERMISSIONS.forEach { attempt(it.substringAfterLast('.'), "pm grant $packageName $it") }
        APP_OPS.forEach { attempt(it, "appops set $packageName $it allow") }
        // Do Not Disturb access is no appop: the notification service hands it out.
        attempt("ACCESS_NOTIFICATION_POLICY", "cmd notification allow_dnd $packageName")

        // Enables the app's accessibility service beside those already on, and turns accessibility on.
        // The guard is recognised as GuardAccessibilityService.isEnabled does, in either written form.
        val guard = ComponentName(context, GuardAccessibilityService::class.java)
        val others = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').filter { it.isNotBlank() && ComponentName.unflattenFromString(it.trim()) != guard }
        attempt(
            "accessibility",
            "settings put secure enabled_accessibility_services " +
                "'${(others + guard.flattenToString()).joinToString(":")}' && " +
                "settings put secure accessibility_enabled 1",
        )
        GrantReport(granted, refused)
    }

    /**
     * Run a single shell command via the Shizuku shell process. Blocks until it exits.
     * Returns the trimmed stdout followed by stderr.
     */
    fun exec(command: String): Result<String> = runCatching {
        // check throws inside runCatching, so a missing Shizuku becomes a failed Result instead of
        // an exception.
        check(isReady()) { "Shizuku is not running or has not granted permission" }
        val process = newProcess(arrayOf("sh", "-c", command))
        val out = process.inputStream.bufferedReader().use { it.readText() }
        val err = process.errorStream.bufferedReader().use { it.readText() }
        // Both streams are read to the end before waiting, so this returns once the command has
        // exited.
        val code = process.waitFor()
        // A non-zero exit becomes a failure whose message prefers stderr and falls back to stdout,
        // e.g. "`pm grant x y` exited 1: Unknown permission y".
        if (code != 0) error("`$command` exited $code: ${err.ifBlank { out }.trim()}")
        (out + err).trim()
    }

    /**
     * Calls Shizuku's non-public static `newProcess` by reflection. See class doc.
     */
    @SuppressLint("PrivateApi")
    private fun newProcess(cmd: Array<String>): Process {
        val method = Shizuku::class.java.getDeclaredMethod(
            "newProcess",
            Array<String>::class.java,
            Array<String>::class.java,
            String::class.java,
        )
        // newProcess is not public, so invoking it without this throws IllegalAccessException.
        method.isAccessible = true
        // newProcess is static, so the receiver is null. The two trailing arguments are also
        // passed as null.
        return method.invoke(null, cmd, null, null) as Process
    }

    /**
     * The request code is passed with the permission request so its result can be matched to it.
     */
    const val PERMISSION_REQUEST_CODE = 4919
}
