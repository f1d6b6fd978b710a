package com.rallalin.agentbridge.ui

/** Whether the next press of the CTA signs in or starts a fresh account. */
internal enum class AuthMode(val cta: String, val subtitle: String) {
    /**
     * Each mode pairs its CTA label with its own subtitle, so change them together.
     */
    LOGIN("Sign in", "Sign in to see your channels"),
    REGISTER("Create account", "Create an account for this phone"),
}
