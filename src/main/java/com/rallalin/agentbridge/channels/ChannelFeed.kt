/*
 * Fetches the tracked channels with a GET to baseUrl plus /api/channels, carrying a bearer token.
 * The call runs on the IO dispatcher, and the body is decoded with wireJson into ChannelsResponse.
 */
package com.rallalin.agentbridge.channels

import com.rallalin.agentbridge.core.ChannelsResponse
import com.rallalin.agentbridge.core.TrackedChannel
import com.rallalin.agentbridge.core.wireJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The channels the signed-in user tracks, read from the agent's server at [baseUrl] with the
 * account token [token] yields at the time of each call.
 */
class ChannelFeed(private val baseUrl: String, private val token: () -> String) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Every tracked channel with its latest uploads; throws IOException when the server says no. */
    suspend fun channels(): List<TrackedChannel> = withContext(Dispatchers.IO) {
        // A base ending in one or more slashes still yields a single slash before api/channels.
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/channels")
            .header("Authorization", "Bearer ${token()}")
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The body is read before the status check and is discarded for error answers. A
            // malformed success body throws from the kotlinx decoder rather than as IOException.
            if (!response.isSuccessful) throw IOException("the server answered HTTP ${response.code}")
            wireJson.decodeFromString(ChannelsResponse.serializer(), text).channels
        }
    }
}
