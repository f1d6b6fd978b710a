package com.rallalin.agentbridge.bridge

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.rallalin.agentbridge.Container
import com.rallalin.agentbridge.control.LocationHub
import com.rallalin.agentbridge.core.Command
import com.rallalin.agentbridge.core.CommandOutcome
import com.rallalin.agentbridge.core.DeviceLocation
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.wireJson
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The phone's end of the agent link: one WebSocket to the stored server that says hello, keeps
 * the server's picture of this phone current, runs the commands it sends through the bus and
 * answers each with its outcome.
 *
 * The link follows the stored credential: a new address or token reconnects, a blank one
 * disconnects, and a refused one waits until the credential changes.
 */
class BridgeClient(private val container: Container) {

    private val _connection = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val connection: StateFlow<ConnectionState> = _connection.asStateFlow()

    private val started = AtomicBoolean(false)

    /** Guards the hand-over between a session opening and being torn down. */
    private val lock = Any()

    /** The open socket after hello was sent; null whenever there is none. */
    @Volatile
    private var socket: WebSocket? = null

    /** The last state sent, with its clock zeroed, so an unchanged phone is not re-sent. */
    @Volatile
    private var lastSent: DeviceState? = null

    /** Called once by the app; later calls do nothing. */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        val scope = container.scope
        scope.launch {
            // collectLatest cancels the running session, which closes its socket, on every change.
            container.store.state
                .map { it.serverUrl to it.deviceToken }
                .distinctUntilChanged()
                .collectLatest { (url, token) ->
                    if (url.isBlank() || token.isBlank()) {
                        _connection.value = ConnectionState.Unconfigured
                    } else {
                        stayConnected(url, token)
                    }
                }
        }
        scope.launch {
            container.store.state.collect { if (socket != null) sendState(onlyIfChanged = true) }
        }
        scope.launch {
            LocationHub.tracking.collectLatest { if (it.on) reportLocation(it.intervalSeconds) }
        }
    }

    /** Send this phone's current state now, when connected. */
    fun pushState() {
        if (socket == null) return
        // The snapshot reads system services, so keep it off the caller's (often the main) thread.
        container.scope.launch(Dispatchers.IO) { sendState(onlyIfChanged = false) }
    }

    /** Connect, and reconnect with backoff, until cancelled or refused. */
    private suspend fun stayConnected(url: String, token: String) {
        var attempt = 1
        while (true) {
            _connection.value = ConnectionState.Connecting(attempt)
            val end = session(url, token)
            if (end.refused) {
                _connection.value = ConnectionState.Refused(end.reason)
                // Only a changed credential (which cancels this) is worth another try.
                awaitCancellation()
            }
            // A link that was up starts counting again; a server that accepts and drops at once
            // still waits a second each time.
            if (end.wasOpen) attempt = 1
            val wait = backoffMs(attempt)
            _connection.value = ConnectionState.Waiting(end.reason, wait)
            delay(wait)
            if (!end.wasOpen) attempt++
        }
    }

    private class End(val reason: String, val wasOpen: Boolean, val refused: Boolean = false)

    /** One socket from opening to its end; suspends until it ends. */
    private suspend fun session(url: String, token: String): End {
        val request = try {
            Request.Builder().url(url).build()
        } catch (error: IllegalArgumentException) {
            return End("the server address $url is not valid", wasOpen = false)
        }
        val ended = CompletableDeferred<End>()
        val opened = AtomicBoolean(false)

        fun closedBy(code: Int, reason: String): End =
            if (code == 4401 || code == 4403) {
                End(reason.ifBlank { "the server refused this phone's credential" }, opened.get(), refused = true)
            } else {
                End(reason.ifBlank { "the server closed the connection (code $code)" }, opened.get())
            }

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // HelloFrame.state is nullable: a phone that cannot describe itself still says hello.
                val state = runCatching { container.deviceState.snapshot() }
                    .onFailure { Log.w(TAG, "no device state for hello", it) }
                    .getOrNull()
                val hello = HelloFrame(
                    role = "device",
                    token = token,
                    state = state,
                    fcmToken = container.store.state.value.fcmToken.ifBlank { null },
                )
                synchronized(lock) {
                    // A session torn down while opening must not take over as the live socket.
                    if (ended.isCompleted) return
                    webSocket.send(wireJson.encodeToString(HelloFrame.serializer(), hello))
                    lastSent = state?.copy(lastSeenEpochMs = 0L)
                    opened.set(true)
                    socket = webSocket
                    _connection.value = ConnectionState.Connected
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onFrame(webSocket, text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                ended.complete(closedBy(code, reason))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ended.complete(closedBy(code, reason))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code
                ended.complete(
                    if (code == 401 || code == 403) {
                        End("the server refused this phone's credential (HTTP $code)", opened.get(), refused = true)
                    } else {
                        End(t.message ?: t.javaClass.simpleName, opened.get())
                    },
                )
            }
        }

        val webSocket = http.newWebSocket(request, listener)
        try {
            return ended.await()
        } finally {
            synchronized(lock) {
                ended.complete(End("closed", wasOpen = false))
                if (socket === webSocket) socket = null
            }
            webSocket.close(1000, null)
        }
    }

    private fun onFrame(webSocket: WebSocket, text: String) {
        val frame = runCatching { wireJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (frame == null) {
            Log.w(TAG, "ignoring a frame that is not a JSON object")
            return
        }
        when ((frame["t"] as? JsonPrimitive)?.contentOrNull) {
            "command" -> runCommand(webSocket, frame["command"])
            "ping" -> webSocket.send(wireJson.encodeToString(PongFrame.serializer(), PongFrame()))
            else -> Log.i(TAG, "ignoring frame type ${frame["t"]}")
        }
    }

    /** Run one command from the server and answer it, whatever happens, with an OutcomeFrame. */
    private fun runCommand(webSocket: WebSocket, element: JsonElement?) {
        val command = runCatching {
            wireJson.decodeFromJsonElement(Command.serializer(), element ?: JsonNull)
        }
        container.scope.launch {
            val outcome = command.fold(
                onSuccess = {
                    try {
                        container.bus.run(it, "server")
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        failed(element, "the command failed on the phone: ${error.message ?: error.javaClass.simpleName}")
                    }
                },
                // The first line says which field or type; the rest is kotlinx advice for developers.
                onFailure = {
                    failed(element, "this phone could not read the command: ${it.message?.lineSequence()?.first()}")
                },
            )
            val text = wireJson.encodeToString(OutcomeFrame.serializer(), OutcomeFrame(outcome))
            // The current socket if the link was rebuilt meanwhile, else the one it came on.
            (socket ?: webSocket).send(text)
        }
    }

    private fun failed(element: JsonElement?, detail: String): CommandOutcome {
        val fields = element as? JsonObject
        return CommandOutcome(
            id = (fields?.get("id") as? JsonPrimitive)?.contentOrNull ?: "",
            kind = (fields?.get("type") as? JsonPrimitive)?.contentOrNull ?: "unknown",
            status = CommandOutcome.Status.FAILED,
            tier = container.enforcer().tier.label,
            atEpochMs = System.currentTimeMillis(),
            detail = detail,
            errorCode = ErrorCode.INTERNAL,
        )
    }

    private fun sendState(onlyIfChanged: Boolean) {
        val webSocket = socket ?: return
        val state = runCatching { container.deviceState.snapshot() }
            .onFailure { Log.w(TAG, "no device state to push", it) }
            .getOrNull() ?: return
        // lastSeenEpochMs moves on every snapshot; it alone is no reason to send.
        val comparable = state.copy(lastSeenEpochMs = 0L)
        if (onlyIfChanged && comparable == lastSent) return
        if (webSocket.send(wireJson.encodeToString(StateFrame.serializer(), StateFrame(state)))) {
            lastSent = comparable
        }
    }

    private suspend fun reportLocation(intervalSeconds: Int) {
        while (true) {
            val webSocket = socket
            if (webSocket != null) {
                lastFix()?.let { fix ->
                    webSocket.send(wireJson.encodeToString(LocationFrame.serializer(), LocationFrame(fix, live = true)))
                }
            }
            delay(intervalSeconds * 1000L)
        }
    }

    /** The newest last-known fix of any provider, or null without permission or fix. */
    @SuppressLint("MissingPermission")
    private fun lastFix(): DeviceLocation? {
        val app = container.app
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val manager = app.getSystemService(LocationManager::class.java) ?: return null
        val newest = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
            ?: return null
        return DeviceLocation(
            lat = newest.latitude,
            lng = newest.longitude,
            accuracyM = if (newest.hasAccuracy()) newest.accuracy.toDouble() else null,
            speedMps = if (newest.hasSpeed()) newest.speed.toDouble() else null,
            headingDeg = if (newest.hasBearing()) newest.bearing.toDouble() else null,
            atEpochMs = newest.time,
        )
    }

    companion object {
        private const val TAG = "BridgeClient"
        private const val MAX_BACKOFF_MS = 60_000L

        // The server pings the phone (and is answered with pong), so OkHttp's own pings stay off.
        private val http: OkHttpClient = OkHttpClient.Builder()
            .pingInterval(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

        /** Delay before retry number [attempt]: 1 s, doubling, at most a minute. */
        internal fun backoffMs(attempt: Int): Long {
            val doublings = (attempt - 1).coerceIn(0, 16)
            return min(1000L shl doublings, MAX_BACKOFF_MS)
        }
    }
}
