/*
 * Lists the actions the bridge can offer, each constant pairing a short label with a one-sentence
 * blurb addressed to the phone's user. The enum holds only these two strings and no logic, and the
 * banner comments group related constants. values() and ordinal follow declaration order, so
 * inserting or moving a constant shifts the ordinal of every constant after it, while name() stays
 * the same.
 */
package com.rallalin.agentbridge.core

/**
 * A thing the bridge can do, with a short label and a one-line description.
 */
enum class Capability(val label: String, val blurb: String) {
    // ── Soft restraint ─────────────────────────────────────────────────────
    SOFT_APP_BLOCK(
        label = "Block apps",
        blurb = "Covers a blocked app with a full-screen stop and sends you home.",
    ),

    // ── Hard commitments ───────────────────────────────────────────────────
    HARD_APP_BLOCK(
        label = "Force-stop blocked apps",
        blurb = "Kills the app outright instead of covering it.",
    ),
    /**
     * A one-off change to a stream's volume; keeping a level in place against the user's own
     * changes is the separate LOCK_VOLUME constant below.
     */
    SET_VOLUME(
        label = "Set volume",
        blurb = "Change any stream's volume on command.",
    ),
    /**
     * Pairs with SET_VOLUME: its blurb describes holding a level by re-applying it within a second
     * of a change, rather than setting it once.
     */
    LOCK_VOLUME(
        label = "Hold volume",
        blurb = "Re-applies the volume within a second if you change it.",
    ),

    // ── Power-menu bypass prevention ───────────────────────────────────────
    DISARM_POWER_BUTTON(
        label = "Disable the power button",
        blurb = "Long-pressing power does nothing at all while armed.",
    ),
    /**
     * Backs up DISARM_POWER_BUTTON: its blurb covers the power + volume-up route that still opens
     * the menu, and closes the menu after it appears instead of stopping it from opening.
     */
    DISMISS_POWER_MENU(
        label = "Close the power menu",
        blurb = "If the menu opens anyway (power + volume-up), close it immediately.",
    ),
    /**
     * The strongest of the three power-menu entries, and the only one whose blurb requires device
     * owner, the same requirement BLOCK_UNINSTALL states.
     */
    SUPPRESS_POWER_MENU_HARD(
        label = "Make the power menu impossible",
        blurb = "Lock-task mode with global actions disabled. Needs device owner.",
    ),

    // ── Contact ────────────────────────────────────────────────────────────
    RING_AS_CALL(
        label = "Ring as a phone call",
        blurb = "Real incoming-call UI over the lock screen, with call audio focus.",
    ),
    /**
     * Sits under the contact banner, but its blurb ties it to interrupting a bypass attempt rather
     * than to reaching the user.
     */
    LOCK_SCREEN(
        label = "Lock the screen",
        blurb = "Locks the device to interrupt a bypass attempt.",
    ),

    // ── Forensics ──────────────────────────────────────────────────────────
    RECORD_SHUTDOWN(
        label = "Record shutdowns",
        blurb = "Logs power-off attempts and escalates on the next boot.",
    ),

    // ── App-level uninstall resistance ─────────────────────────────────────
    RESIST_UNINSTALL(
        label = "Resist uninstall",
        blurb = "Bounces you out of this app's App Info and uninstall screens. Friction, not a wall.",
    ),
    /**
     * The system-enforced counterpart of RESIST_UNINSTALL, whose blurb calls itself friction; this
     * one needs device owner.
     */
    BLOCK_UNINSTALL(
        label = "Block uninstall outright",
        blurb = "System-enforced: the uninstall option is greyed out. Needs device owner.",
    ),

    // ── The phone as a device ──────────────────────────────────────────────
    PLACE_CALL(
        label = "Call a contact",
        blurb = "Places a real cellular call. Needs Display over other apps to work from the background.",
    ),
    /**
     * Unlike WHATSAPP_MESSAGE, its blurb says the text goes out with no confirmation screen.
     */
    SEND_SMS(
        label = "Send a text",
        blurb = "Sends an SMS outright, with no confirmation screen.",
    ),

    // ── WhatsApp ───────────────────────────────────────────────────────────
    WHATSAPP_CALL(
        label = "WhatsApp call",
        blurb = "Rings a contact on WhatsApp, through the entry WhatsApp adds to your contacts.",
    ),
    /**
     * Only composes the message: the blurb states the user must still tap send.
     */
    WHATSAPP_MESSAGE(
        label = "Compose on WhatsApp",
        blurb = "Opens the chat with the message typed. You still tap send — WhatsApp allows nothing more.",
    ),
    /**
     * Grouped with the WhatsApp entries, but its blurb describes a name-to-number lookup done on
     * the device, with the address book never sent to the server.
     */
    READ_CONTACTS(
        label = "Look up contacts",
        blurb = "Resolves a name to a number on the device. The server never sees your address book.",
    ),

    // ── The rest of the phone ──────────────────────────────────────────────
    SET_DND(
        label = "Do Not Disturb",
        blurb = "Silences the phone. On Android 15+ this is an app-owned rule, not the global switch.",
    ),
    SET_TORCH(
        label = "Torch",
        blurb = "Turns the flashlight on and off.",
    ),
    /**
     * Covers two cases, a fixed level or handing brightness back to automatic.
     */
    SET_BRIGHTNESS(
        label = "Screen brightness",
        blurb = "Sets brightness, or hands it back to automatic.",
    ),
    SET_SCREEN_TIMEOUT(
        label = "Screen timeout",
        blurb = "Changes how long the screen stays on.",
    ),
    LAUNCH_APP(
        label = "Open an app",
        blurb = "Brings an app to the foreground.",
    ),
    MEDIA_CONTROL(
        label = "Media controls",
        blurb = "Play, pause and skip whatever is playing.",
    ),
    READ_USAGE(
        label = "Read screen time",
        blurb = "Reports per-app foreground time and unlocks.",
    ),
    /**
     * Its blurb names push as the way to reach the phone once the connection has dropped, mobile
     * data included.
     */
    WAKE_VIA_PUSH(
        label = "Wake when asleep",
        blurb = "Can be reached by push when the connection has dropped, including on mobile data.",
    ),
    // ── Media on the device ────────────────────────────────────────────────
    PLAY_MEDIA(
        label = "Play music and video",
        blurb = "Plays a song or a video on this phone itself, with a notification you can control it from.",
    ),

    /**
     * Like PLACE_CALL, its blurb requires Display over other apps, here so pages can open while
     * the app is idle.
     */
    OPEN_URL(
        label = "Open a web page",
        blurb = "Opens a page in your browser. Needs Display over other apps to work while the app is idle.",
    ),
    /**
     * One constant stands for several switches, and its blurb says which ones are available
     * depends on the phone.
     */
    SET_SYSTEM_TOGGLE(
        label = "Switch Wi-Fi, Bluetooth and the rest",
        blurb = "Turns the notification-shade switches on and off. Which ones depends on this phone.",
    ),
    /**
     * Its blurb limits it to phones with no PIN, pattern or fingerprint set.
     */
    UNLOCK_SCREEN(
        label = "Wake and unlock",
        blurb = "Wakes the screen and clears the lock screen, so what the agent opens is actually visible. Only works when no PIN, pattern or fingerprint is set — nothing can bypass those.",
    ),

    // ── System navigation ──────────────────────────────────────────────────
    NAVIGATE(
        label = "System navigation",
        blurb = "Back, home, recents, notification shade, quick settings, lock, power menu, and closing the current app. Uses the accessibility guard.",
    ),
    /**
     * Posts a notification when asked; LOCAL_REMINDER below differs in that the phone keeps the
     * schedule itself.
     */
    NOTIFY(
        label = "Send a reminder",
        blurb = "Posts a notification on the phone — the gentle nudge a reminder is made of.",
    ),

    // ── Self-maintenance ───────────────────────────────────────────────────
    SELF_UPDATE(
        label = "Update itself",
        blurb = "Downloads and installs the latest Wellbeing AI build when asked, so a fix needs no cable.",
    ),

    // ── Reminders the phone keeps ──────────────────────────────────────────
    LOCAL_REMINDER(
        label = "On-device reminders",
        blurb = "Fires reminder notifications on a schedule the phone keeps itself — so they arrive even when the agent is offline, through Doze, and after a reboot.",
    ),

    // ── A voice broadcast over the lock screen ─────────────────────────────
    VOICE_BROADCAST(
        label = "Voice broadcasts",
        blurb = "Rings the phone like a call and plays a recorded voice message over the lock screen, with speaker, repeat, and remind-me-later controls.",
    ),
    /**
     * Needs the accessibility guard, as NAVIGATE does, and its blurb excludes banking apps and
     * other screens the system protects.
     */
    TAKE_SCREENSHOT(
        label = "Take a screenshot",
        blurb = "Saves a picture of the screen to your gallery and sends it to the agent. Needs the accessibility guard, and cannot capture banking apps or anything else the system protects.",
    ),

    // ── Find the phone, and read its device and network ────────────────────
    GET_LOCATION(
        label = "Find the phone",
        blurb = "Reports where the phone is — coordinates, accuracy and a map link — turning location on first if it is off. Needs location permission granted to the app.",
    ),
    /**
     * Reports the model, Android version and current network; its blurb limits the real Wi-Fi MAC
     * to phones where the app has shell access.
     */
    GET_DEVICE_INFO(
        label = "Read device & network",
        blurb = "Reports the phone's model and Android version and its current network — Wi-Fi name, signal, IP, gateway and DNS. The real Wi-Fi MAC only where the app has shell access (Shizuku).",
    ),

    // ── Live location, streamed on demand ──────────────────────────────────
    SET_LOCATION_TRACKING(
        label = "Live location",
        blurb = "Streams the phone's position in real time so it can be followed on a map, on demand. A coarse fix is also sent every few minutes so its whereabouts are always roughly known.",
    ),
}
