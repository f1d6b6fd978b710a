// A stand-in for the Shizuku service, another app, not rebuilt here: it answers the Shizuku client library in-process and runs each shell command with this process's own rights.
package com.rallalin.agentbridge.stubs

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Hands the Shizuku client a binder of its own, as the Shizuku app would.
 *
 * After [install], `Shizuku.pingBinder()` is true, the permission reads as
 * granted, and `newProcess` runs the command in a local `sh`. [uninstall]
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

    private fun unsupported(): Nothing =
        throw UnsupportedOperationException("not part of the Shizuku stand-in")

    /** The Shizuku service side: what the client calls on attach, plus newProcess. */
    private class Service : IShizukuService.Stub() {

        @Volatile
        private var application: IShizukuApplication? = null

        override fun getVersion(): Int = VERSION

        override fun getUid(): Int = android.os.Process.myUid()

        override fun checkPermission(permission: String?): Int = PackageManager.PERMISSION_GRANTED

        override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
            RemoteProcess.start(cmd, env, dir)

        override fun getSELinuxContext(): String = SECONTEXT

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
     * One shell process. Its stdout and stderr go to temp files, handed out as
     * ParcelFileDescriptors once the process has exited: under Robolectric
     * `ParcelFileDescriptor.createPipe` is a plain file, where a reader that
     * starts before the writer has finished sees end-of-file at once.
     */
    private class RemoteProcess(
        private val process: Process,
        private val out: File,
        private val err: File,
    ) : IRemoteProcess.Stub() {

        // stdin is /dev/null, so there is nothing to write to.
        override fun getOutputStream(): ParcelFileDescriptor = unsupported()

        override fun getInputStream(): ParcelFileDescriptor = whenDone(out)

        override fun getErrorStream(): ParcelFileDescriptor = whenDone(err)

        override fun waitFor(): Int = process.waitFor()

        override fun exitValue(): Int = process.exitValue()

        override fun destroy() {
            process.destroy()
        }

        override fun alive(): Boolean = process.isAlive

        override fun waitForTimeout(timeout: Long, unit: String?): Boolean =
            process.waitFor(timeout, TimeUnit.valueOf(unit ?: TimeUnit.MILLISECONDS.name))

        private fun whenDone(file: File): ParcelFileDescriptor {
            process.waitFor()
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        companion object {
            fun start(cmd: Array<String>, env: Array<String>?, dir: String?): RemoteProcess {
                val out = File.createTempFile("stub-shizuku", ".out").apply { deleteOnExit() }
                val err = File.createTempFile("stub-shizuku", ".err").apply { deleteOnExit() }
                val builder = ProcessBuilder(*cmd)
                    .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                    .redirectOutput(out)
                    .redirectError(err)
                dir?.let { builder.directory(File(it)) }
                // Like Runtime.exec: a given environment replaces the inherited one.
                env?.let { pairs ->
                    builder.environment().clear()
                    pairs.forEach { pair ->
                        builder.environment()[pair.substringBefore('=')] = pair.substringAfter('=', "")
                    }
                }
                return RemoteProcess(builder.start(), out, err)
            }
        }
    }
}
