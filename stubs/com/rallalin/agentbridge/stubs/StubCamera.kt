// A stand-in for the phone's camera, a device: Robolectric's camera shadow that also keeps the camera the app is previewing, so a test can put a QR code in front of it.
package com.rallalin.agentbridge.stubs

import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

/** Register with `@Config(shadows = [StubCamera::class])`; the feature and permission are the test's to grant. */
@Suppress("DEPRECATION")
@Implements(Camera::class)
class StubCamera : ShadowCamera() {
    @RealObject private lateinit var camera: Camera

    @Implementation
    override fun startPreview() {
        super.startPreview()
        previewing = this
    }

    companion object {
        @Volatile private var previewing: StubCamera? = null

        /**
         * Hand the camera the app is previewing one frame showing [text] as a QR code, drawn at the
         * camera's preview size as NV21 (luminance, then neutral chroma). False when no camera is previewing.
         */
        fun show(text: String): Boolean {
            val shadow = previewing?.takeIf { it.isPreviewing && !it.isReleased } ?: return false
            val size = shadow.camera.parameters.previewSize
            val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
            val pixels = size.width * size.height
            val frame = ByteArray(pixels * 3 / 2) { i ->
                when {
                    i >= pixels -> 128.toByte()
                    qr[i % size.width, i / size.width] -> 16
                    else -> 235.toByte()
                }
            }
            shadow.invokePreviewCallback(frame)
            return true
        }
    }
}
