package com.rallalin.agentbridge.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The user's account session on the agent's server at [baseUrl]: holds the account token and
 * ends the session.
 */
class AuthClient(private val baseUrl: String, token: String?) {

    /** The account token, or null once signed out. */
    var token: String? = token
        private set

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Ends the session on the server, then forgets the token here whatever the server said: the
     * user asked to be signed out of this phone, and a dead session is the server's to expire.
     */
    suspend fun signOut() {
        val held = token ?: return
        try {
            withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url(baseUrl.trimEnd('/') + "/api/auth/logout")
                    .header("Authorization", "Bearer $held")
                    .post(ByteArray(0).toRequestBody())
                    .build()
                client.newCall(request).execute().close()
            }
        } finally {
            token = null
        }
    }
}
