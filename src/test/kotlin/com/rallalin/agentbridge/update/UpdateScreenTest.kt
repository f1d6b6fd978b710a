/*
 * Walks the update flow through MainActivity. The user saves a manifest URL served by
 * StubAgentServer and checks for updates. They are then sent to the system's unknown-sources
 * screen, and once that permission holds, the app downloads the APK and hands it to the package
 * installer. The test first waits for the app's own start-up check and resets the install flag. It
 * ends by checking the status broadcast, the installer session and the downloaded file's bytes.
 * The server is shut down after each test.
 */
package com.rallalin.agentbridge.update

import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.idleMainUntil
import com.rallalin.agentbridge.shows
import com.rallalin.agentbridge.stubs.StubAgentServer
import com.rallalin.agentbridge.ui.MainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Serves the manifest and the APK bytes that the download is compared with.
     */
    private val server = StubAgentServer()

    @After fun stop() = server.shutdown()

    @Test fun updateFoundSavedSourceAllowedDownloadedAndHandedToInstaller() {
        val app = rule.activity.application
        val url = server.baseUrl + "/update/manifest.json"
        // The app's own check at start (against the built-in address) must not land after ours.
        idleMainUntil { app.container.updater.state.value.let { it !is UpdateState.Idle && it !is UpdateState.Checking } }
        // Robolectric keeps this flag across tests.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Change update source"))
        rule.onNodeWithText("Change update source").performClick()
        rule.onNodeWithText("Update manifest URL").performTextInput(url)
        rule.onNodeWithText("Save update source").performScrollTo().performClick()
        // Lets the save reach the store before its value is read.
        rule.waitForIdle()
        assertEquals(url, app.container.store.state.value.updateManifestUrl)
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        // The check against the saved URL finds a newer version and points the user to the Guards
        // tab.
        rule.shows("Version 0.43.0 is ready on the Guards tab.")

        rule.onNodeWithText("Guards").performClick()
        rule.onNodeWithText("Allow installing for this app").performClick()
        val settings = shadowOf(app).nextStartedActivity
        // The button opens the system screen for this package, named by a package: URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Back from the system's setting, the app resumes and the card shows the permission held.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Android has not allowed this app to install packages yet.").assertDoesNotExist()
        rule.onNodeWithText("Download and install").assertIsEnabled().performClick()
        // The installer answers the committed session on its status intent.
        idleMainUntil { shadowOf(app).broadcastIntents.any { it.action == Updater.ACTION_INSTALL_STATUS } }
        // Exactly one installer session exists, and the APK written under the cache directory
        // matches the server's bytes one for one.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertArrayEquals(server.apkBytes, File(app.cacheDir, "updates/update.apk").readBytes())
    }
}
