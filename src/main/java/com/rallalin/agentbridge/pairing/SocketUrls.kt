package com.rallalin.agentbridge.pairing

/**
 * The agent's socket URL for an HTTP base URL: http→ws, https→wss, trailing "/" trimmed, plus
 * "/ws". E.g. "https://agents.example/" → "wss://agents.example/ws".
 */
fun socketUrlFor(baseUrl: String): String {
    val base = baseUrl.trim().trimEnd('/')
    val swapped = when {
        base.startsWith("https://", ignoreCase = true) -> "wss://" + base.substring("https://".length)
        base.startsWith("http://", ignoreCase = true) -> "ws://" + base.substring("http://".length)
        else -> base
    }
    return "$swapped/ws"
}

/**
 * The reverse of [socketUrlFor]: the HTTP base URL behind a socket URL (ws→http, wss→https,
 * "/ws" dropped).
 */
fun httpBaseFor(socketUrl: String): String {
    val url = socketUrl.trim().trimEnd('/')
    val swapped = when {
        url.startsWith("wss://", ignoreCase = true) -> "https://" + url.substring("wss://".length)
        url.startsWith("ws://", ignoreCase = true) -> "http://" + url.substring("ws://".length)
        else -> url
    }
    return swapped.removeSuffix("/ws")
}
