package com.rallalin.agentbridge.broadcast

import android.content.Context
import android.util.Log
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.core.wireJson
import com.rallalin.agentbridge.pairing.httpBaseFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Tells the agent's server what the user did with a voice broadcast: "heard", "declined" or
 * "snoozed_<N>m".
 */
object BroadcastAck {

    private const val TAG = "BroadcastAck"

    @Serializable
    private data class AckBody(val action: String)

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** True when the server took the ack; false when unpaired or anything failed. */
    suspend fun report(context: Context, broadcastId: String, action: String): Boolean {
        val container = context.container
        val settings = container.store.state.value
        if (settings.deviceToken.isBlank() || settings.serverUrl.isBlank()) {
            container.eventLog.record("broadcast_ack", "$broadcastId $action not sent: not paired")
            return false
        }
        val outcome = withContext(Dispatchers.IO) {
            try {
                val url = httpBaseFor(settings.serverUrl).toHttpUrl().newBuilder()
                    .addPathSegments("api/broadcasts")
                    .addPathSegment(broadcastId)
                    .addPathSegment("ack")
                    .build()
                val body = wireJson.encodeToString(AckBody.serializer(), AckBody(action))
                    .toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${settings.deviceToken}")
                    .post(body)
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) "sent" else "refused (HTTP ${response.code})"
                }
            } catch (e: Exception) {
                Log.w(TAG, "could not ack $broadcastId", e)
                "failed: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        container.eventLog.record("broadcast_ack", "$broadcastId $action $outcome")
        return outcome == "sent"
    }
}
