package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A system navigation step, performed through the accessibility guard. */
@Serializable
enum class NavAction {
    @SerialName("back") BACK,
    @SerialName("home") HOME,
    @SerialName("recents") RECENTS,
    @SerialName("notifications") NOTIFICATIONS,
    @SerialName("quick_settings") QUICK_SETTINGS,
    @SerialName("lock") LOCK,
    @SerialName("power_menu") POWER_MENU,
    @SerialName("close_app") CLOSE_APP,
}
