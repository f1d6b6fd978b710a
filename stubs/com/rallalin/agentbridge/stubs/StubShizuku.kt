// A stand-in for the Shizuku service, another app, not rebuilt here: it answers the Shizuku client library in-process and carries out the app's shell commands on Robolectric's device state, as the phone's shell user would.
package com.rallalin.agentbridge.stubs

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import java.io.File
import java.lang.reflect.Modifier

/**
 * Hands the Shizuku client a binder of its own, as the Shizuku app would.
 *
 * After [install], `Shizuku.pingBinder()` is true, the permission reads as
 * granted, and `newProcess` carries out the command on [Shell]. [uninstall]
 * takes the binder away again, as if Shizuku had stopped.
 */
object StubShizuku {

    private const val PACKAGE = "com.rallalin.agentbridge"
    private const val VERSION = 13
    private const val SECONTEXT = "u:r:shell:s0"

    fun install() {
        Shizuku.onBinderReceived(Service(), PACKAGE)
    }

    fun uninstall() {
        // A null binder is how the client learns the service died: it drops it and tells its
        // dead-binder listeners.
        Shizuku.onBinderReceived(null, PACKAGE)
    }

    /**
     * Calls this class does not carry out throw this, where the real Shizuku service would act or
     * answer.
     */
    private fun unsupported(): Nothing =
        throw UnsupportedOperationException("not part of the Shizuku stand-in")

    /** The Shizuku service side: what the client calls on attach, plus newProcess. */
    private class Service : IShizukuService.Stub() {

        @Volatile
        private var application: IShizukuApplication? = null

        override fun getVersion(): Int = VERSION

        // Reports the test process's own uid, where the real Shizuku service reports the uid it
        // runs as, shell or root.
        override fun getUid(): Int = android.os.Process.myUid()

        // Any permission reads as granted, where the real service checks it against its own uid.
        override fun checkPermission(permission: String?): Int = PackageManager.PERMISSION_GRANTED

        // The command runs to completion before this returns, and env and dir are ignored; the
        // real service starts a process that runs alongside the caller.
        override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
            RemoteProcess(if (cmd.take(2) == listOf("sh", "-c")) Shell.sh(cmd[2]) else Shell.run(cmd.asList()))

        override fun getSELinuxContext(): String = SECONTEXT

        // Always gives the default, where the real service reads the device's property.
        override fun getSystemProperty(name: String?, defaultValue: String?): String? = defaultValue

        override fun setSystemProperty(name: String?, value: String?) {
            unsupported()
        }

        override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = unsupported()

        override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = unsupported()

        /** Already granted, so the answer comes straight back as "allowed". */
        override fun requestPermission(requestCode: Int) {
            application?.dispatchRequestPermissionResult(
                requestCode,
                Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true) },
            )
        }

        override fun checkSelfPermission(): Boolean = true

        override fun shouldShowRequestPermissionRationale(): Boolean = false

        /** The client's first call: reply with who we are, which is what marks its binder ready. */
        override fun attachApplication(application: IShizukuApplication?, args: Bundle?) {
            this.application = application
            application?.bindApplication(
                Bundle().apply {
                    putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, android.os.Process.myUid())
                    putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, VERSION)
                    putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, 0)
                    putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, SECONTEXT)
                    putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, true)
                    putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
                },
            )
        }

        override fun exit() {
            unsupported()
        }

        override fun attachUserService(binder: IBinder?, options: Bundle?) {
            unsupported()
        }

        override fun dispatchPackageChanged(intent: Intent?) {
            unsupported()
        }

        override fun isHidden(uid: Int): Boolean = unsupported()

        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {
            unsupported()
        }

        override fun getFlagsForUid(uid: Int, mask: Int): Int = unsupported()

        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {
            unsupported()
        }
    }

    /**
     * One finished shell command. Its stdout and stderr are handed out as files: under
     * Robolectric `ParcelFileDescriptor.createPipe` is a plain file, where a reader that starts
     * before the writer has finished sees end-of-file at once.
     */
    private class RemoteProcess(private val answer: Shell.Answer) : IRemoteProcess.Stub() {

        // No command the shell carries out reads input, so there is nothing to write to.
        override fun getOutputStream(): ParcelFileDescriptor = unsupported()

        override fun getInputStream(): ParcelFileDescriptor = file(answer.out)

        override fun getErrorStream(): ParcelFileDescriptor = file(answer.err)

        override fun waitFor(): Int = answer.code

        override fun exitValue(): Int = answer.code

        override fun destroy() {}

        /**
         * Reads as already finished, because the command ran inside newProcess; likewise destroy
         * has nothing to stop, and a timed wait succeeds at once.
         */
        override fun alive(): Boolean = false

        override fun waitForTimeout(timeout: Long, unit: String?): Boolean = true

        private fun file(text: String): ParcelFileDescriptor {
            val file = File.createTempFile("stub-shizuku", ".txt").apply { deleteOnExit(); writeText(text) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    /**
     * The phone's shell as the app uses it: `sh -c` with `&&` and single quotes, and the pm, appops,
     * settings, svc, cmd, am and wm commands it sends, each carried out on Robolectric's device state and answered
     * with the exit code, stdout and stderr Android's own tools give. Any other program is not found.
     */
    private object Shell {
        class Answer(val code: Int, val out: String = "", val err: String = "")

        private val TOOLS = setOf("pm", "appops", "settings", "svc", "cmd", "am", "wm")
        private val app get() = RuntimeEnvironment.getApplication()
        private inline fun <reified T : Any> manager(): T = app.getSystemService(T::class.java)!!

        /** `a && b` runs b only when a succeeded; the line exits with the last command run. */
        fun sh(line: String): Answer {
            val out = StringBuilder()
            val err = StringBuilder()
            var code = 0
            for (command in line.split("&&")) {
                // Words split at spaces; a single-quoted word is taken as it stands, without its quotes.
                val answer = run(Regex("'([^']*)'|\\S+").findAll(command).map { it.groups[1]?.value ?: it.value }.toList())
                out.append(answer.out)
                err.append(answer.err)
                code = answer.code
                if (code != 0) break
            }
            return Answer(code, "$out", "$err")
        }

        fun run(words: List<String>): Answer {
            val (tool, verb, args) = Triple(words[0], words.getOrNull(1), words.drop(2))
            return when {
                tool == "pm" && verb == "grant" && args.size == 2 -> pmGrant(args[0], args[1])
                tool == "appops" && verb == "set" && args.size == 3 -> appopsSet(args[0], args[1], args[2])
                tool == "settings" && verb == "put" && args.size == 3 -> settingsPut(args[0], args[1], args[2])
                tool == "svc" && verb != null && args.size == 1 -> svc(verb, args[0])
                tool == "cmd" && verb != null && args.size == 2 -> cmd(verb, args[0], args[1])
                tool == "am" && verb == "force-stop" && args.size == 1 ->
                    Answer(0).also { manager<ActivityManager>().forceStopPackage(args[0]) }
                tool == "wm" && verb == "dismiss-keyguard" -> {
                    // A PIN, pattern or password stays: dismissing only brings up its bouncer.
                    val keyguard = manager<KeyguardManager>()
                    if (!keyguard.isKeyguardSecure) shadowOf(keyguard).setKeyguardLocked(false)
                    Answer(0)
                }
                // Other uses of these tools throw, where the real tools would act or print their
                // usage.
                tool in TOOLS -> unsupported()
                else -> Answer(127, err = "sh: 1: $tool: not found\n")
            }
        }

        /** What a `cmd` service prints for an exception it threw, exiting 255. */
        private fun thrown(verb: String, e: Exception) =
            Answer(255, err = "\nException occurred while executing '$verb':\n$e\n")

        private fun pmGrant(pkg: String, permission: String): Answer {
            val pm = app.packageManager
            val requested = runCatching { pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions }
                .getOrElse { return thrown("grant", IllegalArgumentException("Unknown package: $pkg")) }
            // The platform's own permissions, and any an installed app declares.
            val known = Manifest.permission::class.java.fields.any { Modifier.isStatic(it.modifiers) && it.get(null) == permission } ||
                runCatching { pm.getPermissionInfo(permission, 0) }.isSuccess
            if (!known) return thrown("grant", IllegalArgumentException("Unknown permission: $permission"))
            if (permission !in requested.orEmpty()) {
                return thrown("grant", SecurityException("Package $pkg has not requested permission $permission"))
            }
            // Robolectric holds runtime grants for this app's own process only.
            if (pkg != app.packageName) unsupported()
            shadowOf(app).grantPermissions(permission)
            return Answer(0)
        }

        private fun appopsSet(pkg: String, name: String, modeName: String): Answer {
            val op = runCatching { AppOpsManager.strDebugOpToOp(name) }
                .getOrElse { return Answer(255, err = "Error: ${it.message}\n") }
            val mode = AppOpsManager.MODE_NAMES.indexOf(modeName)
            if (mode < 0) return Answer(255, err = "Error: Mode $modeName is not valid\n")
            val uid = runCatching { app.packageManager.getPackageUid(pkg, 0) }
                .getOrElse { return Answer(255, err = "Error: No UID for $pkg in user 0\n") }
            shadowOf(manager<AppOpsManager>()).setMode(op, uid, pkg, mode)
            // Robolectric keeps "display over other apps" apart from the op that holds it on a phone.
            if (op == AppOpsManager.OP_SYSTEM_ALERT_WINDOW && pkg == app.packageName) {
                ShadowSettings.setCanDrawOverlays(mode == AppOpsManager.MODE_ALLOWED)
            }
            return Answer(0)
        }

        private fun settingsPut(namespace: String, key: String, value: String): Answer {
            val resolver = app.contentResolver
            when (namespace) {
                "system" -> Settings.System.putString(resolver, key, value)
                "secure" -> Settings.Secure.putString(resolver, key, value)
                "global" -> Settings.Global.putString(resolver, key, value)
                else -> return Answer(255, err = "Invalid namespace '$namespace'\n")
            }
            return Answer(0)
        }

        /** `svc` hands each radio to its service's `cmd`, which finds none on a phone without that radio. */
        private fun svc(radio: String, state: String): Answer {
            val on = when (state) {
                "enable" -> true
                "disable" -> false
                else -> unsupported()
            }
            val (feature, service) = when (radio) {
                "wifi" -> PackageManager.FEATURE_WIFI to "wifi"
                "bluetooth" -> PackageManager.FEATURE_BLUETOOTH to "bluetooth_manager"
                "data" -> PackageManager.FEATURE_TELEPHONY to "phone"
                "nfc" -> PackageManager.FEATURE_NFC to "nfc"
                else -> unsupported()
            }
            if (!app.packageManager.hasSystemFeature(feature)) return Answer(20, err = "cmd: Can't find service: $service\n")
            @Suppress("DEPRECATION")
            when (radio) {
                "wifi" -> manager<WifiManager>().isWifiEnabled = on
                // The Bluetooth service records its state there.
                "bluetooth" -> Settings.Global.putInt(app.contentResolver, Settings.Global.BLUETOOTH_ON, if (on) 1 else 0)
                "data" -> shadowOf(manager<TelephonyManager>()).setDataEnabled(on)
                "nfc" -> shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on)
            }
            return Answer(0)
        }

        private fun cmd(service: String, verb: String, arg: String): Answer = when ("$service $verb") {
            "connectivity airplane-mode" -> when (arg) {
                "enable", "disable" -> Answer(0).also {
                    Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (arg == "enable") 1 else 0)
                }
                else -> unsupported()
            }
            "power set-mode" -> {
                val mode = runCatching { Integer.parseInt(arg) }.getOrElse { return Answer(255, out = "Error: $it\n") }
                shadowOf(manager<PowerManager>()).setIsPowerSaveMode(mode == 1)
                Answer(0)
            }
            "uimode night" -> {
                val modes = mapOf("no" to UiModeManager.MODE_NIGHT_NO, "yes" to UiModeManager.MODE_NIGHT_YES, "auto" to UiModeManager.MODE_NIGHT_AUTO)
                val uiMode = manager<UiModeManager>()
                modes[arg]?.let { mode ->
                    uiMode.nightMode = mode
                    Answer(0, out = "Night mode: ${modes.entries.first { it.value == uiMode.nightMode }.key}\n")
                } ?: Answer(255, err = "Error: mode must be ${modes.keys.joinToString { "'$it'" }}\n")
            }
            "location set-location-enabled" -> Answer(0).also {
                shadowOf(manager<LocationManager>()).setLocationEnabled(java.lang.Boolean.parseBoolean(arg))
            }
            "notification allow_dnd" -> {
                // Robolectric holds Do Not Disturb access for this app only.
                if (arg != app.packageName) unsupported()
                shadowOf(manager<NotificationManager>()).setNotificationPolicyAccessGranted(true)
                Answer(0)
            }
            else -> unsupported()
        }
    }
}
