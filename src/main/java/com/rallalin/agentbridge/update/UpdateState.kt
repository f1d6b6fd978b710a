/*
 * Data for the self-update flow: the serialized manifest the update server returns, and the states
 * Updater moves through from idle to checking, then available, downloading with a percentage,
 * installing or failed. notes defaults to empty, so a manifest without it still decodes; the other
 * three fields are required.
 */
package com.rallalin.agentbridge.update

import kotlinx.serialization.Serializable

/** What the update server publishes: the newest build and where its APK lives. */
@Serializable
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val notes: String = "",
    val apkUrl: String,
)

/** Where the app's self-update stands, as the update cards show it. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val manifest: UpdateManifest) : UpdateState
    data class Downloading(val manifest: UpdateManifest, val percent: Int) : UpdateState
    data class Installing(val manifest: UpdateManifest) : UpdateState
    data class Failed(val reason: String) : UpdateState
}
