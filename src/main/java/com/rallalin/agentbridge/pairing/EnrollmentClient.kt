package com.rallalin.agentbridge.pairing

import com.rallalin.agentbridge.core.wireJson
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Asks an agent's console to let this phone join, under a short code the person approving it can
 * compare with the one on the phone, and asks again until the console decides.
 *
 * Shared by [AutoEnroll] (in the background) and the "Find my agent" screen.
 */
class EnrollmentClient {

    /** Where a request stands. */
    sealed interface Outcome {
        /** Approved: this is the phone's credential. */
        data class Enrolled(val token: String, val serverLabel: String) : Outcome

        /** Pending at the console, listed under [fingerprint]. */
        data class Waiting(val serverLabel: String, val fingerprint: String) : Outcome

        /** The console said no to this fingerprint. */
        data object Declined : Outcome

        /** No usable answer; [message] names the address that was tried. */
        data class Unreachable(val message: String) : Outcome
    }

    /** A fresh code like "K7Q-2MX", from letters and digits that cannot be mistaken for each other. */
    fun mintFingerprint(): String {
        val chars = CharArray(6) { ALPHABET[random.nextInt(ALPHABET.length)] }
        return String(chars, 0, 3) + "-" + String(chars, 3, 3)
    }

    /** The console's label when [baseUrl] answers GET /health, else null. */
    suspend fun health(baseUrl: String): String? = withContext(Dispatchers.IO) {
        val url = endpoint(baseUrl, "health") ?: return@withContext null
        try {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val text = response.body?.string().orEmpty()
                runCatching { wireJson.decodeFromString(Health.serializer(), text) }.getOrNull()?.label.orEmpty()
            }
        } catch (error: IOException) {
            null
        }
    }

    /** Ask to join (POST /api/enroll/request). Asking again with the same fingerprint is harmless. */
    suspend fun request(baseUrl: String, deviceId: String, fingerprint: String, appVersion: String): Outcome {
        val url = endpoint(baseUrl, "api/enroll/request") ?: return notAnAddress(baseUrl)
        val body = wireJson.encodeToString(Ask.serializer(), Ask(deviceId, fingerprint, appVersion))
        return exchange(baseUrl, fingerprint, Request.Builder().url(url).post(body.toRequestBody(JSON)).build())
    }

    /** Ask whether the console has decided (GET /api/enroll/poll). */
    suspend fun poll(baseUrl: String, deviceId: String, fingerprint: String): Outcome {
        val url = endpoint(baseUrl, "api/enroll/poll")
            ?.newBuilder()
            ?.addQueryParameter("deviceId", deviceId)
            ?.addQueryParameter("fingerprint", fingerprint)
            ?.build()
            ?: return notAnAddress(baseUrl)
        return exchange(baseUrl, fingerprint, Request.Builder().url(url).get().build())
    }

    private suspend fun exchange(baseUrl: String, fingerprint: String, request: Request): Outcome =
        withContext(Dispatchers.IO) {
            try {
                http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        return@use Outcome.Unreachable("The console at $baseUrl answered HTTP ${response.code}.")
                    }
                    val answer = wireJson.decodeFromString(Answer.serializer(), text)
                    when (answer.status) {
                        "enrolled" -> Outcome.Enrolled(answer.token, answer.serverLabel)
                        "waiting" -> Outcome.Waiting(answer.serverLabel, answer.fingerprint.ifBlank { fingerprint })
                        "declined" -> Outcome.Declined
                        else -> Outcome.Unreachable("The console at $baseUrl gave an answer this app does not know: \"${answer.status}\".")
                    }
                }
            } catch (error: IOException) {
                Outcome.Unreachable("Could not reach the console at $baseUrl: ${error.message ?: error.javaClass.simpleName}.")
            } catch (error: SerializationException) {
                Outcome.Unreachable("$baseUrl answered, but not like an agent console does.")
            }
        }

    private fun endpoint(baseUrl: String, path: String): HttpUrl? =
        "${baseUrl.trim().trimEnd('/')}/$path".toHttpUrlOrNull()

    private fun notAnAddress(baseUrl: String): Outcome =
        Outcome.Unreachable("\"$baseUrl\" is not a web address.")

    @Serializable
    private data class Ask(val deviceId: String, val fingerprint: String, val appVersion: String)

    @Serializable
    private data class Answer(
        val status: String = "",
        val token: String = "",
        val serverLabel: String = "",
        val fingerprint: String = "",
    )

    @Serializable
    private data class Health(val ok: Boolean = false, val label: String = "")

    private companion object {
        /** No 0/O, 1/I/L: the code is read off one screen and compared with another. */
        const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

        val random = SecureRandom()

        val JSON = "application/json; charset=utf-8".toMediaType()

        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
