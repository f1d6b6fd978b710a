/*
 * Serializable enum of nine device settings, written as their constant names.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

@Serializable
enum class SystemToggle { WIFI, BLUETOOTH, MOBILE_DATA, AIRPLANE_MODE, AUTO_ROTATE, BATTERY_SAVER, DARK_THEME, LOCATION, NFC }
