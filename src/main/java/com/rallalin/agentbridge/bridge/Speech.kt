package com.rallalin.agentbridge.bridge

import kotlinx.serialization.Serializable

/**
 * Text to speak in the given language. romanized is an optional transliteration.
 */
@Serializable data class Speech(val text: String, val lang: String, val romanized: String? = null)
