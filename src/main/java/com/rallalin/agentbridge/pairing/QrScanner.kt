package com.rallalin.agentbridge.pairing

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The pairing QR scanner. This build carries no QR decoding library, so it says so plainly and
 * sends the person to typing the code, which does the same thing.
 */
object QrScanner {

    /** What a scan came to. */
    sealed interface Outcome {
        data class Scanned(val raw: String) : Outcome
        data object Cancelled : Outcome
        data class Unavailable(val why: String, val typeInstead: Boolean) : Outcome
        data class Failed(val why: String) : Outcome
    }

    /** Why scanning cannot happen on this phone, or null when it can. */
    fun unavailableReason(context: Context): String? =
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            "This phone has no camera, so the QR code cannot be scanned."
        } else {
            "This build of the app has no built-in QR scanner, so the QR code cannot be scanned here."
        }

    /** True while the camera permission has not been granted. */
    fun cameraPermissionRequired(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED

    /** There is no scanner to open: always [Outcome.Unavailable], pointing at manual entry. */
    @Suppress("RedundantSuspendModifier")
    suspend fun scan(activity: Activity): Outcome =
        Outcome.Unavailable(
            why = unavailableReason(activity) ?: "The QR scanner could not be opened.",
            typeInstead = true,
        )
}
