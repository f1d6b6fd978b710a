package com.rallalin.agentbridge.ui

import android.content.Context

/** Opens a channel URL with [open], bound to the given context. */
fun channelOpener(context: Context): (String) -> Unit = { url -> open(context, url) }
