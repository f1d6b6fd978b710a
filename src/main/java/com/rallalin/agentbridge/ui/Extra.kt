package com.rallalin.agentbridge.ui

/** The tabs of the extra area, each with its label. */
private enum class Extra(val label: String) {
    /**
     * Declaration order fixes each entry's ordinal, so reordering changes it.
     */
    CHANNELS("Channels"),
    GUARDS("Guards and blocking"),
    LOG("Record"),
}
