package com.rallalin.agentbridge.pairing

import com.rallalin.agentbridge.core.wireJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Spends a one-use pairing code at the server that issued it (POST /api/pair/claim) and turns the
 * answer into a [ClaimOutcome]. Nothing is stored here; the caller writes the credential.
 */
class PairingClient {

    suspend fun claim(
        offer: PairingOffer,
        deviceId: String,
        label: String,
        fcmToken: String?,
    ): ClaimOutcome = withContext(Dispatchers.IO) {
        val base = offer.url.trim().trimEnd('/')
        // A typed address can be anything; say so instead of letting OkHttp throw.
        val url = "$base/api/pair/claim".toHttpUrlOrNull()
            ?: return@withContext ClaimOutcome.Unreachable("\"${offer.url}\" is not a web address (it should start with https://).")
        val body = wireJson.encodeToString(
            PairingRequest.serializer(),
            PairingRequest(code = offer.code, deviceId = deviceId, label = label, fcmToken = fcmToken),
        )
        val request = Request.Builder().url(url).post(body.toRequestBody(JSON)).build()
        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> {
                        val answer = wireJson.decodeFromString(ClaimAnswer.serializer(), text)
                        ClaimOutcome.Paired(
                            socketUrl = answer.socketUrl.ifBlank { socketUrlFor(base) },
                            token = answer.token,
                            serverLabel = answer.serverLabel.ifBlank { offer.serverLabel },
                            deviceId = answer.deviceId.ifBlank { deviceId },
                        )
                    }
                    response.code in 400..499 -> ClaimOutcome.Refused(
                        errorIn(text) ?: "The server at $base refused the code (HTTP ${response.code}).",
                    )
                    else -> ClaimOutcome.Unreachable(
                        "The server at $base could not take the code right now (HTTP ${response.code}). Try again in a moment.",
                    )
                }
            }
        } catch (error: IOException) {
            ClaimOutcome.Unreachable("Could not reach $base: ${error.message ?: error.javaClass.simpleName}.")
        } catch (error: SerializationException) {
            ClaimOutcome.Unreachable("$base answered, but not like an agent server does.")
        }
    }

    private fun errorIn(text: String): String? =
        runCatching { wireJson.decodeFromString(ErrorAnswer.serializer(), text).error }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }

    @Serializable
    private data class ClaimAnswer(
        val token: String,
        val serverLabel: String = "",
        val deviceId: String = "",
        val socketUrl: String = "",
    )

    @Serializable
    private data class ErrorAnswer(val error: String = "")

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()

        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
