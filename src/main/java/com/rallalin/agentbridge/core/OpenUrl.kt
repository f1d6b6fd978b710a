package com.rallalin.agentbridge.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Open a URL. */
@Serializable
@SerialName("open_url")
public data class OpenUrl(
    val url: String,
    val title: String? = null,
    override val id: String = newCommandId(),
) : Command
