package com.rallalin.agentbridge.contacts

/** One of the WhatsApp apps (plain or Business) and the package it installs as. */
data class WhatsAppFlavour(val label: String, val packageName: String)
