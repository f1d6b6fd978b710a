/*
 * Lists, as one serializable enum, the failure reasons that code in this package can report.
 */
package com.rallalin.agentbridge.core

import kotlinx.serialization.Serializable

/**
 * None of the constants has its own SerialName, so kotlinx.serialization encodes each by its
 * declared name, and renaming a constant changes its serialized value.
 */
@Serializable
enum class ErrorCode {
    NO_PERMISSION,
    PERMISSION_RESTRICTED,
    CONTACT_NOT_FOUND,
    AMBIGUOUS_CONTACT,
    APP_NOT_INSTALLED,
    NOT_SUPPORTED_ON_DEVICE,
    TIER_TOO_LOW,
    BACKGROUND_LAUNCH_BLOCKED,
    NEEDS_USER_TAP,
    DEVICE_OFFLINE,
    TIMED_OUT,
    INTERNAL,
    STREAM_NOT_RESOLVED,
    MEDIA_SIDECAR_UNAVAILABLE,
    URL_SCHEME_REFUSED,
    NOTHING_PLAYING,
    BROWSER_NOT_INSTALLED,
    TOGGLE_NOT_AVAILABLE,
    TOGGLE_DID_NOT_STICK,
    KEYGUARD_SECURE,
    NO_ACCESSIBILITY,
    NO_INSTALL_PERMISSION,
    ALREADY_LATEST,
    SCREENSHOT_REFUSED,
    WOULD_STRAND_DEVICE,
    NO_LOCATION_PERMISSION,
    LOCATION_OFF,
    LOCATION_UNAVAILABLE,
}
