/*
 * Exercises "Scan the QR code" on the pairing screen, with StubCamera installed as a Robolectric
 * shadow so a chosen QR payload can be shown to the camera. The scan helper makes the device
 * report a camera and grants the permission, then walks from "Find my agent" to the scanner. It
 * then keeps offering the payload until the camera takes it. One case scans the server's own
 * pairing QR and expects pairing and a connection; the other scans an unrelated URL and expects a
 * refusal message.
 */
package com.rallalin.agentbridge.pairing

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.shows
import com.rallalin.agentbridge.stubs.StubCamera
import com.rallalin.agentbridge.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The pairing screen's "Scan the QR code", with the camera shown the console's QR or another one. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [StubCamera::class])
class QrScanTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val h = BridgeHarness()

    private fun waitFor(text: String) = rule.shows(text, substring = true)

    private fun scan(qr: String) {
        // Declaring the camera feature and granting the permission before the screen opens sends
        // the flow to the scanner rather than to the no-camera message.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.activity.container.store.update { it.copy(enrollConsoleUrl = h.server.baseUrl) }
        rule.onNodeWithText("Find my agent").performClick()
        // The console's answer is shown before the user turns to a code.
        waitFor("to let this phone join.")
        rule.onAllNodesWithText("Use a pairing code instead").onFirst().performClick()
        rule.onNodeWithText("Scan the QR code").performClick()
        waitFor("Point the camera at the QR code")
        // Retries StubCamera.show for up to 15 seconds until it returns true.
        rule.waitUntil(15_000) { StubCamera.show(qr) }
    }

    @Test fun scanningTheConsolesQrPairsAndConnects() = try {
        // pairingQr builds the server's pairing payload for this label.
        scan(h.server.pairingQr("Stand-in agent"))
        waitFor("Paired with Stand-in agent.")
        rule.onNodeWithText("Done").performScrollTo().performClick()
        waitFor("Connected.")
    } finally { h.close() }

    @Test fun aQrThatIsNotAPairingOfferSaysSo() = try {
        scan("https://example.com/menu")
        waitFor("That is a QR code, but not a pairing code from this server.")
    } finally { h.close() }
}
