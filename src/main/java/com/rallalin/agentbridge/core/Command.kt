package com.rallalin.agentbridge.core

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One thing the agent (or the app's own screens) asks the phone to do. Each subtype is tagged on
 * the wire by its @SerialName under the "type" key.
 */
@Serializable
sealed interface Command {
    val id: String
}

/** A fresh, unique command id for commands that arrive without one. */
fun newCommandId(): String = UUID.randomUUID().toString()

/** The one JSON dialect of every frame and body exchanged with the agent's server. */
val wireJson: Json = Json {
    ignoreUnknownKeys = true
    classDiscriminator = "type"
    encodeDefaults = true
}
