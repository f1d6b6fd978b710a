package com.rallalin.agentbridge.pairing

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.rallalin.agentbridge.bridge.ConnectionState
import com.rallalin.agentbridge.container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gets the phone onto a server with no pasted code.
 *
 * Runs in the background as long as the phone has no usable credential: find a console, ask to
 * join, and then wait for the request to be accepted in the admin console.
 */
object AutoEnroll {

    private const val TAG = "AutoEnroll"

    /** A pending request is worth another look only this often. */
    private const val PENDING_REFRESH_MS = 2 * 60_000L

    /** Idle rounds wait this long before trying again. */
    private const val IDLE_RETRY_MS = 60_000L

    /**
     * When the socket hasn't been connected for this long, the stored console is looked for
     * again through the normal enrolment round.
     */
    private const val STALE_CONNECTION_MS = 90_000L

    /** How long mDNS discovery may take. */
    private const val DISCOVER_WINDOW_MS = 6_000L

    private val client = EnrollmentClient()

    /** When the phone first started checking, used until a connection has been seen. */
    private val startedTryingAtMs by lazy { System.currentTimeMillis() }

    /** Last moment the socket was seen connected. */
    private var lastConnectedAtMs: Long? = null

    /** Kick off the background loop. */
    fun start(context: Context, scope: CoroutineScope) {
        scope.launch {
            while (isActive) {
                // Any failure in a round counts as idle, so the loop retries after 60 s instead of
                // ending.
                val waiting = try {
                    round(context)
                } catch (error: Throwable) {
                    Log.w(TAG, "enrolment round failed", error)
                    false
                }
                // A request pending at the console backs off longer than an idle round.
                delay(if (waiting) PENDING_REFRESH_MS else IDLE_RETRY_MS)
            }
        }
    }

    /**
     * One pass. Returns true when we are waiting on the console (so the caller can back off
     * far more), false when we are idle and should look again soon.
     */
    private suspend fun round(context: Context): Boolean {
        val container = context.container
        val store = container.store

        if (!needsCredential(context)) return false

        val found = discoverOne(context) ?: return false

        val current = store.state.value
        val foundUrl = socketUrlFor(found.baseUrl)
        val keepingTls = current.serverUrl.startsWith("wss://", ignoreCase = true)
        // A TLS server is never down-graded by discovery.
        val downgrade = keepingTls && foundUrl.startsWith("ws://", ignoreCase = true)
        if (downgrade) return false

        // An enrolled phone whose console moved just follows the new address.
        if (current.deviceToken.isNotBlank() && current.serverUrl != foundUrl) {
            store.update { it.copy(serverUrl = foundUrl) }
            container.eventLog.record(
                "server_moved",
                "following ${found.label} to a new address",
            )
            return false
        }

        // Reuse the stored fingerprint; mint and save one only when none exists yet.
        val fingerprint = store.state.value.enrollFingerprint.ifBlank {
            client.mintFingerprint().also { minted ->
                store.update { it.copy(enrollFingerprint = minted) }
            }
        }

        val outcome = client.request(
            baseUrl = found.baseUrl,
            deviceId = deviceId(context),
            fingerprint = fingerprint,
            appVersion = appVersion(context),
        )

        // A decline clears the saved fingerprint, so the next round asks under a new code; any
        // other outcome returns idle and keeps it.
        return when (outcome) {
            is EnrollmentClient.Outcome.Enrolled -> {
                adopt(context, found.baseUrl, outcome)
                false
            }
            is EnrollmentClient.Outcome.Waiting -> {
                container.eventLog.record(
                    "enroll_waiting",
                    "asked ${outcome.serverLabel} to join — code ${outcome.fingerprint}",
                )
                // Poll for the decision for a bounded while instead of only waking on the timer.
                pollUntilDecided(context, found.baseUrl, fingerprint)
                // This is true however polling ended, even after an approval or decline, so the
                // caller still waits the longer 2 minutes.
                true
            }
            is EnrollmentClient.Outcome.Declined -> {
                store.update { it.copy(enrollFingerprint = "") }
                container.eventLog.record("enroll_declined", "the console declined this phone")
                false
            }
            else -> false
        }
    }

    /** While a request is pending, look a little more often than the idle timer does. */
    private suspend fun pollUntilDecided(context: Context, baseUrl: String, fingerprint: String) {
        // The window is 120_000 ms with a 3 s pause before each poll, so there are at most about
        // 40 polls. The caller then waits another 2 minutes before the next round.
        val until = System.currentTimeMillis() + PENDING_REFRESH_MS
        while (System.currentTimeMillis() < until) {
            delay(3_000)
            val outcome = client.poll(baseUrl, deviceId(context), fingerprint)
            when (outcome) {
                is EnrollmentClient.Outcome.Enrolled -> {
                    adopt(context, baseUrl, outcome)
                    return
                }
                is EnrollmentClient.Outcome.Declined -> {
                    context.container.store.update { it.copy(enrollFingerprint = "") }
                    context.container.eventLog.record("enroll_declined", "the console declined this phone")
                    return
                }
                is EnrollmentClient.Outcome.Waiting -> Unit // still pending, keep waiting
                else -> return
            }
        }
    }

    internal fun adopt(context: Context, baseUrl: String, outcome: EnrollmentClient.Outcome.Enrolled) {
        // Clearing the fingerprint together with saving the token means a later re-enrolment asks
        // under a new code.
        context.container.store.update {
            it.copy(
                serverUrl = socketUrlFor(baseUrl),
                enrollFingerprint = "",
                deviceToken = outcome.token,
                serverLabel = outcome.serverLabel,
                pairedAtEpochMs = System.currentTimeMillis(),
            )
        }
        context.container.eventLog.record(
            "enrolled",
            "joined ${outcome.serverLabel} — approved from the console",
        )
    }

    /**
     * Yes when there is nothing usable to connect with — nothing at all, or something the server
     * has refused — or when the stored console stopped answering the socket.
     */
    private fun needsCredential(context: Context): Boolean {
        val state = context.container.store.state.value
        if (state.deviceToken.isBlank() || state.serverUrl.isBlank()) return true
        // This is reached only when both a token and a URL are stored, so lastConnectedAtMs is
        // only updated for an enrolled phone.
        return when (val link = context.container.bridge.connection.value) {
            is ConnectionState.Connected -> {
                lastConnectedAtMs = System.currentTimeMillis()
                false
            }
            is ConnectionState.Refused -> true
            else -> {
                // The lazy start time is fixed on its first read here, not in start(), so the
                // first unconnected check measures 0 ms. For example, last seen connected at 0 and
                // checked at 120_000 gives 120_000 > 90_000, so a new round starts. Exactly 90_000
                // does not count.
                val lastGoodMs = lastConnectedAtMs ?: startedTryingAtMs
                System.currentTimeMillis() - lastGoodMs > STALE_CONNECTION_MS
            }
        }
    }

    /**
     * Find a console: the configured URL if it answers /health, then mDNS within a bounded window,
     * then a subnet sweep.
     *
     * mDNS is bounded so a hung discovery callback can't stall a round forever.
     */
    private suspend fun discoverOne(context: Context): ServerDiscovery.Found? {
        val baked = context.container.store.state.value.enrollConsoleUrl
        if (baked.isNotBlank() && client.health(baked) != null) {
            return ServerDiscovery.Found("configured server", baked, 0)
        }

        // This is null on timeout, on error, or when no emission is non-empty in time, and then
        // the sweep runs.
        val viaMdns = runCatching {
            withTimeoutOrNull(DISCOVER_WINDOW_MS) {
                ServerDiscovery.discover(context).first { it.isNotEmpty() }.firstOrNull()
            }
        }.getOrNull()
        if (viaMdns != null) return viaMdns

        Log.i(TAG, "mDNS found nothing; sweeping the subnet")
        return runCatching { ServerDiscovery.sweep() }.getOrNull()
    }

    private fun deviceId(context: Context): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // The fallback comes from the model alone, so every phone of that model gets the same id.
        return androidId?.takeIf { it.isNotBlank() } ?: "unknown-${Build.MODEL}"
    }

    /**
     * A missing package or a null versionName both give "unknown".
     */
    private fun appVersion(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            ?: "unknown"
}
