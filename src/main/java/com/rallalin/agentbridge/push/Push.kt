package com.rallalin.agentbridge.push

import android.content.Context
import com.rallalin.agentbridge.AgentStore

/**
 * Push wake-ups through Firebase Cloud Messaging. A build only has them when it was made with a
 * google-services config, which generates the "google_app_id" string resource; this build has
 * none, so the server reaches the phone only while the socket is up.
 */
object Push {

    /** True only when the build carries a google-services config. */
    fun isConfigured(context: Context): Boolean =
        context.resources.getIdentifier("google_app_id", "string", context.packageName) != 0

    /**
     * The FCM registration token, or null when push is not configured. Only the Firebase SDK can
     * issue one, and a build without the google-services config does not carry that SDK either,
     * so this build always answers null.
     */
    @Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
    suspend fun currentToken(context: Context): String? = null

    /** Keep [token] as the phone's push token when there is one and it changed. */
    fun remember(store: AgentStore, token: String?) {
        if (token == null || token == store.state.value.fcmToken) return
        store.update { it.copy(fcmToken = token) }
    }
}
