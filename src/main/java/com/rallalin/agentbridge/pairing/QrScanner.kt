package com.rallalin.agentbridge.pairing

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The pairing QR scanner: the back camera's preview frames, decoded with ZXing until a QR code
 * reads. With no camera it says so plainly and sends the person to typing the code, which does the
 * same thing.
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
            null
        }

    /** True while the camera permission has not been granted. */
    fun cameraPermissionRequired(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED

    /**
     * Open the back camera and read its preview frames until one holds a QR code. The camera is
     * released once a code reads or the scan's coroutine is cancelled (the person left the screen).
     * Call on the main thread: the frames arrive on the looper that opened the camera.
     */
    @Suppress("DEPRECATION")
    suspend fun scan(activity: Activity): Outcome {
        unavailableReason(activity)?.let { return Outcome.Unavailable(it, typeInstead = true) }
        val camera = try {
            Camera.open() ?: return Outcome.Failed("This phone has no camera on its back, so the QR code cannot be scanned.")
        } catch (e: RuntimeException) {
            return Outcome.Failed("The camera could not be opened: ${e.message}")
        }
        // The preview needs a target to run; a texture nobody draws is enough.
        val texture = SurfaceTexture(0)
        fun release() {
            camera.setPreviewCallback(null)
            camera.release()
            texture.release()
        }
        return try {
            val size = camera.parameters.previewSize
            val reader = QRCodeReader()
            suspendCancellableCoroutine { scanning ->
                scanning.invokeOnCancellation { activity.runOnUiThread(::release) }
                camera.setPreviewTexture(texture)
                // Preview frames are NV21 by default: the first width × height bytes are luminance.
                camera.setPreviewCallback { frame, _ ->
                    val source = PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false)
                    val text = runCatching { reader.decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
                    if (text != null && scanning.isActive) {
                        release()
                        scanning.resume(Outcome.Scanned(text))
                    }
                }
                camera.startPreview()
            }
        } catch (cancelled: CancellationException) {
            Outcome.Cancelled
        } catch (e: Exception) {
            release()
            Outcome.Failed("The camera stopped: ${e.message}")
        }
    }
}
