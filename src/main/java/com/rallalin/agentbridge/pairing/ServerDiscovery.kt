package com.rallalin.agentbridge.pairing

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Server discovery for pairing, using two strategies:
 *
 * 1. mDNS (`_rallalin._tcp`) via Android NSD.
 * 2. A parallel `/health` sweep of the phone's own /24 subnet as a fallback.
 */
object ServerDiscovery {

    private const val TAG = "ServerDiscovery"
    private const val SERVICE_TYPE = "_rallalin._tcp."
    private const val SWEEP_BUDGET_MS = 8_000L

    /** One discovered backend: where it's reachable and a human label. */
    data class Found(val label: String, val host: String, val port: Int) {
        val baseUrl: String
            get() = if (port == 0) host.trimEnd('/') else "http://$host:$port"
    }

    // ----- mDNS ----------------------------------------------------------

    /**
     * Continuously browse for the backend's mDNS advertisement, emitting the
     * current list of resolved services whenever it changes. A multicast lock
     * is held while browsing, if one can be obtained.
     */
    fun discover(context: Context): Flow<List<Found>> = callbackFlow {
        // Best-effort multicast lock; null if it can't be obtained.
        val lock = runCatching {
            val wifi = context.getSystemService(WifiManager::class.java)
            wifi?.createMulticastLock("wellbeing-ai-discovery")?.apply {
                // Reference counted, so each acquire needs a matching release; the isHeld check
                // guards the release on close.
                setReferenceCounted(true)
                acquire()
            }
        }.getOrNull()

        val nsd = context.getSystemService(NsdManager::class.java)
        if (nsd == null) {
            Log.w(TAG, "no NsdManager on this device")
            trySend(emptyList())
            // Keeps the flow open with an empty list until the collector cancels, then releases
            // the lock.
            awaitClose { runCatching { if (lock?.isHeld == true) lock.release() } }
            return@callbackFlow
        }

        val found = mutableMapOf<String, Found>()
        val toResolve = ArrayDeque<NsdServiceInfo>()
        // True while a resolveService call is in flight; only one is ever issued at a time.
        var resolving = false

        fun emit() {
            trySend(found.values.toList())
        }

        // This is a var so the resolve listener can call it before its body is assigned below.
        var resolveNext: () -> Unit = {}

        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "resolve failed for ${info.serviceName}: $errorCode")
                resolving = false
                resolveNext()
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                // Clear the flag before calling resolveNext(), otherwise the queue stalls after
                // the first service.
                resolving = false
                val host = info.host?.hostAddress
                if (host != null) {
                    // Keyed by service name, so resolving the same name again replaces its entry.
                    found[info.serviceName] =
                        Found(info.serviceName, host, info.port)
                    emit()
                }
                resolveNext()
            }
        }

        resolveNext = {
            if (!resolving) {
                toResolve.removeFirstOrNull()?.let {
                    resolving = true
                    nsd.resolveService(it, resolveListener)
                }
            }
        }

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onServiceFound(info: NsdServiceInfo) {
                // NsdManager resolves one at a time; queue them.
                toResolve.addLast(info)
                resolveNext()
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                // Emits only if the lost service had been resolved.
                if (found.remove(info.serviceName) != null) emit()
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "discovery failed to start: $errorCode")
                // The flow still stays open after this and emits nothing further.
                trySend(emptyList())
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStopped(serviceType: String) {}
        }

        runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener) }
            .onFailure {
                Log.w(TAG, "could not start discovery", it)
                trySend(emptyList())
            }

        awaitClose {
            runCatching { nsd.stopServiceDiscovery(discoveryListener) }
            runCatching { if (lock?.isHeld == true) lock.release() }
        }
    }

    // ----- subnet sweep fallback ------------------------------------------

    /**
     * Probe every host in the phone's own /24 for a backend's `/health` on
     * [port]. Returns the first responder, or null if nothing answered within
     * the budget. Bounded by both a per-host timeout and an overall
     * [SWEEP_BUDGET_MS].
     */
    suspend fun sweep(port: Int = 8787): Found? = withContext(Dispatchers.IO) {
        val prefix = localSubnetPrefix()
        Log.i(TAG, "sweep subnet = ${prefix ?: "none found"}")
        if (prefix == null) return@withContext null
        val client = OkHttpClient.Builder()
            .connectTimeout(700, TimeUnit.MILLISECONDS)
            .readTimeout(700, TimeUnit.MILLISECONDS)
            .build()
        // Null when no host answers within SWEEP_BUDGET_MS; the timeout also cancels all
        // outstanding probes. If every probe fails early, await() still waits out the full budget.
        val result = withTimeoutOrNull(SWEEP_BUDGET_MS) {
            val winner = CompletableDeferred<Found>()
            coroutineScope {
                // Hosts .1 to .254 skip the .0 network and .255 broadcast addresses of a /24.
                val jobs = (1..254).map { last ->
                    launch {
                        val host = "$prefix.$last"
                        // Any exception, such as a timeout or a refused connection, counts as no
                        // backend, and so does a non-2xx status.
                        val ok = runCatching {
                            client.newCall(
                                Request.Builder().url("http://$host:$port/health").get().build(),
                            ).execute().use { resp -> resp.isSuccessful }
                        }.getOrDefault(false)
                        // Only the first complete() stores a value, so later responders are
                        // ignored.
                        if (ok) winner.complete(Found(host, host, port))
                    }
                }
                // First responder wins; the remaining probes are cancelled.
                val found = winner.await()
                // Without cancelling the remaining probes, coroutineScope would not return until
                // every one of the 254 calls finished.
                jobs.forEach { it.cancel() }
                found
            }
        }
        Log.i(TAG, "sweep result = ${result?.baseUrl ?: "nothing"}")
        result
    }

    /**
     * The phone's own LAN `a.b.c` prefix, e.g. "192.168.1" for a phone on
     * 192.168.1.42, or null if no suitable IPv4 address is found.
     */
    internal fun localSubnetPrefix(): String? {
        // Any exception, including a null interface enumeration, yields null.
        return runCatching {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }

            fun addressesOf(filter: (NetworkInterface) -> Boolean): List<String> =
                interfaces.filter(filter)
                    .flatMap { Collections.list(it.inetAddresses) }
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { it.hostAddress }

            // Prefer private addresses on wlan*/eth*, then any wlan*/eth*
            // address, then a 192.168.* address on any interface.
            val preferred = addressesOf { it.name.startsWith("wlan") || it.name.startsWith("eth") }
            // This matches any 172.* address, not only the private 172.16 to 172.31 range.
            val address = preferred.firstOrNull { it.startsWith("192.168.") || it.startsWith("172.") }
                ?: preferred.firstOrNull()
                ?: addressesOf { true }.firstOrNull { it.startsWith("192.168.") }
            address?.substringBeforeLast('.')
        }.getOrNull()
    }

    /** Human-readable device label, e.g. "Google Pixel 9". */
    fun deviceLabel(): String {
        val model = Build.MODEL?.trim().orEmpty()
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        return when {
            model.isEmpty() -> manufacturer.ifEmpty { "Android phone" }
            // With an empty manufacturer this always matches and returns the bare model. "Acme X1"
            // with manufacturer "Acme" stays "Acme X1".
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model".trim()
        }
    }
}
