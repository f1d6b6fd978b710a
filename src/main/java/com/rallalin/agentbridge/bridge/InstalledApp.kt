package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/** An installed app: its label and package name. */
@Serializable
data class InstalledApp(val label: String, val pkg: String)
