/*
 * Runs the self-update in two user-driven steps and publishes progress through one StateFlow.
 * check fetches and decodes the manifest, compares its versionCode with the installed one, and
 * sets Checking and then UpToDate, Available or Failed. downloadAndInstall follows an Available
 * result: it streams the APK to the cache while emitting Downloading percentages, then writes the
 * file into a PackageInstaller session and commits it with a broadcast PendingIntent. The
 * installer's reply comes back through InstallStatusReceiver, which opens the confirmation screen
 * when asked and passes the status to the container's updater.
 */
package com.rallalin.agentbridge.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.rallalin.agentbridge.AgentStore
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.wireJson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The app's self-update: reads a manifest, downloads the APK it names and hands it to Android's
 * package installer, which asks the user to confirm.
 */
class Updater(private val context: Context, private val store: AgentStore) {

    /**
     * Written from IO threads during a download and from the receiver on the main thread.
     * MutableStateFlow accepts concurrent writes, and the last one wins.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Built on first use, so constructing Updater opens no client until a check or download. The
     * read timeout bounds each read, not the whole download.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Whether the user has allowed this app to install packages ("Install unknown apps"). */
    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    /** The manifest URL in use: the user's override, or the built-in one when none is set. */
    fun effectiveUrl(): String = store.state.value.updateManifestUrl.ifBlank { BUILT_IN_URL }

    /** Fetch the manifest at [url] and say whether it offers a newer build. */
    suspend fun check(url: String): UpdateState {
        // Set before the request, so observers see Checking for as long as the fetch lasts, up to
        // the timeouts.
        _state.value = UpdateState.Checking
        val result = try {
            fetchManifest(url)
        } catch (e: CancellationException) {
            // Nobody is waiting for the answer any more, so the card must not keep saying "Checking…".
            _state.value = UpdateState.Idle
            throw e
        }
        // The published value and the returned one are the same, so a caller can branch on the
        // result without reading state.
        _state.value = result
        return result
    }

    private suspend fun fetchManifest(url: String): UpdateState =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response and its body on every path, including the early return
                // for a non-2xx code.
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@use UpdateState.Failed(
                            "The update check failed: the update server answered HTTP ${response.code}.",
                        )
                    }
                    // A missing body becomes an empty string. The decoder rejects it, which ends
                    // in the Failed branch below.
                    val text = response.body?.string().orEmpty()
                    // A manifest missing versionCode, versionName or apkUrl throws here and also
                    // lands in the catch.
                    val manifest = wireJson.decodeFromString(UpdateManifest.serializer(), text)
                    // Only build numbers are compared. A remote 42 against an installed 41 offers
                    // the update, while a remote 41 or 40 reports up to date, whatever the version
                    // names say.
                    if (isNewer(manifest.versionCode, currentVersionCode())) {
                        UpdateState.Available(manifest)
                    } else {
                        UpdateState.UpToDate
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP and decoding errors all become a Failed state with a readable
                // reason instead of being thrown to the caller.
                Log.w(TAG, "update check against $url failed", e)
                UpdateState.Failed("The update check failed: ${e.message ?: e.javaClass.simpleName}.")
            }
        }

    /**
     * Download [manifest]'s APK and start installing it. Ok means Android's installer has it and
     * is asking the user; the app is replaced when they confirm.
     */
    suspend fun downloadAndInstall(manifest: UpdateManifest): OpResult {
        // Checked before anything is fetched, so no bytes are downloaded when the installer would
        // refuse; the state is left as it was.
        if (!canInstallPackages()) {
            return OpResult.Unsupported(
                "Android has not allowed this app to install packages, so the update was not downloaded.",
                "Allow installing for this app on the update card (Settings → Install unknown apps).",
                ErrorCode.NO_INSTALL_PERMISSION,
            )
        }
        // Starting at 0 switches the card to its progress view at once.
        _state.value = UpdateState.Downloading(manifest, 0)
        val apk = try {
            download(manifest)
        } catch (e: CancellationException) {
            // The card that started it went away: the update is still there to take.
            _state.value = UpdateState.Available(manifest)
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "update download failed", e)
            val reason = "The update ${manifest.versionName} could not be downloaded: " +
                (e.message ?: e.javaClass.simpleName) + "."
            _state.value = UpdateState.Failed(reason)
            // A download failure is reported twice: in the state for the card, and in the OpResult
            // for the caller.
            return OpResult.Failed(reason, ErrorCode.INTERNAL)
        }
        _state.value = UpdateState.Installing(manifest)
        return try {
            // Copying the whole file and syncing it are blocking, so install runs on IO.
            withContext(Dispatchers.IO) { install(apk) }
            // Ok only means the session was committed; the real outcome arrives later through
            // onInstallStatus.
            OpResult.Ok
        } catch (e: CancellationException) {
            _state.value = UpdateState.Available(manifest)
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "handing the update to the installer failed", e)
            val reason = "Android's installer did not take the update ${manifest.versionName}: " +
                (e.message ?: e.javaClass.simpleName) + "."
            _state.value = UpdateState.Failed(reason)
            OpResult.Failed(reason, ErrorCode.INTERNAL)
        }
    }

    /**
     * A null versionName becomes an empty string.
     */
    fun currentVersionName(): String = packageInfo().versionName.orEmpty()

    /**
     * Read as a Long on every API level, so it compares directly with the manifest's versionCode.
     */
    fun currentVersionCode(): Long = PackageInfoCompat.getLongVersionCode(packageInfo())

    /**
     * Flags 0 asks for no extra package details.
     */
    @Suppress("DEPRECATION")
    private fun packageInfo() = context.packageManager.getPackageInfo(context.packageName, 0)

    /** Stream the APK to cacheDir/updates/update.apk, publishing the percentage as it goes. */
    private suspend fun download(manifest: UpdateManifest): File = withContext(Dispatchers.IO) {
        // The path is always the same, so each download overwrites the previous file; mkdirs does
        // nothing when the folder already exists.
        val target = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
        client.newCall(Request.Builder().url(manifest.apkUrl).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("the server answered HTTP ${response.code}")
            val body = response.body ?: throw IOException("the server sent no file")
            // contentLength is -1 when the server sends no length, which the total > 0 test below
            // catches.
            val total = body.contentLength()
            var done = 0L
            var shown = 0
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Without a Content-Length the bar stays at 0 until the file is complete.
                        if (total > 0) {
                            // Multiplying before dividing keeps integer precision. For example,
                            // 3000000 bytes done of 12000000 gives 300000000 / 12000000 = 25. The
                            // clamp covers a server that sends more bytes than it announced.
                            val percent = (done * 100 / total).toInt().coerceIn(0, 100)
                            // Only whole-percent changes are published, so a download emits at
                            // most 100 progress states rather than one per 64 KiB chunk.
                            if (percent != shown) {
                                shown = percent
                                _state.value = UpdateState.Downloading(manifest, percent)
                            }
                        }
                    }
                }
            }
        }
        // Set after the loop, so a download without a length still ends at 100.
        _state.value = UpdateState.Downloading(manifest, 100)
        target
    }

    /** Write [apk] into an installer session and commit it; [InstallStatusReceiver] hears back. */
    private fun install(apk: File) {
        val installer = context.packageManager.packageInstaller
        // A full install replaces the whole app with the APK written below.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session id is also the PendingIntent's request code, so each session gets its own
        // PendingIntent instead of updating an earlier one.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("update.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
            }
            // The installer fills in the status extras, so on Android 12+ the intent must be
            // mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val status = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, InstallStatusReceiver::class.java).setAction(ACTION_INSTALL_STATUS),
                flags,
            )
            // commit returns at once; the verdict is delivered to InstallStatusReceiver through
            // this intent sender.
            session.commit(status.intentSender)
        }
    }

    /** What the installer said about the committed session. */
    internal fun onInstallStatus(status: Int, message: String?) {
        // Any other status becomes Failed, with the installer's message appended when there is
        // one. This includes the receiver's default STATUS_FAILURE when the status extra is
        // missing.
        when (status) {
            // Waiting on the user, or done (in which case this process is about to be replaced).
            PackageInstaller.STATUS_PENDING_USER_ACTION, PackageInstaller.STATUS_SUCCESS -> Unit
            else -> _state.value = UpdateState.Failed(
                "Android did not install the update" + (message?.let { ": $it" } ?: "") + ".",
            )
        }
    }

    /**
     * Receives the installer's verdict. When Android needs the user to confirm, it opens the
     * confirmation screen the installer handed over.
     */
    class InstallStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status extra counts as a failure.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The typed getParcelableExtra exists only from Android 13; older versions use the
                // untyped, deprecated form.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                confirm?.let {
                    // NEW_TASK because a receiver's context is not an activity. If the screen
                    // fails to start, the failure is only logged and the status is still passed on
                    // below.
                    runCatching { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { e -> Log.w(TAG, "could not open the install confirmation", e) }
                }
            }
            // Runs for every status, including pending user action, which onInstallStatus leaves
            // unchanged.
            context.container.updater.onInstallStatus(status, message)
        }
    }

    companion object {
        private const val TAG = "Updater"

        const val BUILT_IN_URL = "https://updates.example/agentbridge/manifest.json"

        const val ACTION_INSTALL_STATUS = "com.rallalin.agentbridge.UPDATE_INSTALL_STATUS"

        /** The settings screen where the user allows this app to install packages. */
        fun unknownSourcesIntent(context: Context): Intent =
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

        /** A manifest offers an update only when its build number is above the installed one. */
        internal fun isNewer(remote: Long, current: Long): Boolean = remote > current
    }
}
