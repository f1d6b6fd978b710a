/*
 * Ringer modes, which kotlinx.serialization writes and reads by their lowercase SerialName values,
 * not constant names.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RingerMode {
    @SerialName("silent") SILENT,
    @SerialName("vibrate") VIBRATE,
    @SerialName("normal") NORMAL,
}
