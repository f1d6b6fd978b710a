package com.rallalin.agentbridge.media

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.core.Command
import com.rallalin.agentbridge.core.CommandOutcome
import com.rallalin.agentbridge.core.CommandOutcome.Status.APPLIED
import com.rallalin.agentbridge.core.CommandOutcome.Status.FAILED
import com.rallalin.agentbridge.core.CommandOutcome.Status.PARTIAL
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.MediaAction
import com.rallalin.agentbridge.core.MediaControl
import com.rallalin.agentbridge.core.MediaMode
import com.rallalin.agentbridge.core.MediaTrack
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.core.PlayMedia
import com.rallalin.agentbridge.ui.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MediaPlaybackTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val h = BridgeHarness()
    private lateinit var playback: MediaPlayback
    private val tone = "/media/tone.wav?seconds=30"

    @Before fun fresh() {
        // The singleton outlives Robolectric's per-test Application; each test starts its own.
        MediaPlayback::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        playback = MediaPlayback.of(app)
    }

    @After fun stop() {
        onMain { playback.stop() }
        h.close()
    }

    /** Idle the main looper, the clock moving [stepMs] a turn, until [done]. */
    private fun idle(stepMs: Long = 10, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
    }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun <T> onMain(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.Main).async { block() }
        idle { d.isCompleted }
        return d.getCompleted()
    }

    /** [commands] through the bus on the main thread; each starts once the one before is waiting. */
    private fun bus(vararg commands: Command, stepMs: Long = 10): List<CommandOutcome> {
        val runs = commands.map { CoroutineScope(Dispatchers.Main).async { app.container.bus.run(it, "test") } }
        idle(stepMs) { runs.all { it.isCompleted } }
        return runs.map { onMain { it.await() } }
    }

    private fun track(id: String, path: String = tone) = MediaTrack(id, "Tone $id", "Stub", audioUrl = h.server.baseUrl + path)
    private fun play(vararg t: MediaTrack, start: Int = 0, mode: MediaMode = MediaMode.AUDIO) = PlayMedia(t.toList(), mode, start)
    private fun CommandOutcome.says(status: CommandOutcome.Status, text: String, code: ErrorCode? = null) {
        assertEquals(detail, status, this.status)
        assertTrue(detail, detail.orEmpty().contains(text))
        if (code != null) assertEquals(code, errorCode)
    }

    @Test fun playMediaFramePlaysWithSessionNotificationAndCard() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        h.connect()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Guards").performClick()
            val url = h.server.baseUrl + tone
            h.server.frames.clear()
            h.server.sendCommand("""{"type":"play_media","id":"p1","mode":"audio","tracks":[
                {"videoId":"A","title":"Tone A","uploader":"Stub","audioUrl":"$url"},
                {"videoId":"B","title":"Tone B","uploader":"Stub","audioUrl":"$url"}]}""")
            idle { h.server.frames.any { it["t"]!!.jsonPrimitive.content == "outcome" } }
            val outcome = h.server.awaitFrame("outcome")!!["outcome"].toString()
            assertTrue(outcome, outcome.contains("\"status\":\"APPLIED\""))
            assertEquals(1, shadowOf(app).boundServiceConnections.size)
            // Robolectric's audio track swallows sound at once, so hold the queue still first.
            onMain { playback.pause() }
            rule.onNodeWithText("◀◀").performClick()
            idle { playback.state.value?.queueIndex == 0 }
            for (text in listOf("Tone A", "Stub", "0:30", "▶", "Track 1 of 2.")) rule.onNodeWithText(text).assertExists()
            rule.onNodeWithText("▶▶").performClick()
            idle { playback.state.value?.queueIndex == 1 }
            rule.onNodeWithText("Track 2 of 2.").assertExists()
            // What bindService brings up on a phone: the session and its media notification.
            Robolectric.buildService(PlaybackService::class.java, Intent(MediaSessionService.SERVICE_INTERFACE)).create().bind()
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            idle { nm.allNotifications.isNotEmpty() }
            assertEquals("Tone B", nm.allNotifications.single().extras.getString("android.title"))
            rule.onNodeWithText("■").performClick()
            idle { playback.state.value == null }
            assertEquals(1, shadowOf(app).unboundServiceConnections.size)
            rule.onNodeWithText("Now playing").assertDoesNotExist()
            bus(play(track("m", "/media/missing.wav")))
            rule.onNodeWithText(playback.lastError.value!!).assertExists()
        }
    }

    @Test fun startVerdicts() {
        bus(PlayMedia(emptyList(), MediaMode.AUDIO))[0].says(FAILED, "empty track list", ErrorCode.INTERNAL)
        bus(play(track("a"), MediaTrack("x", "No link", audioUrl = "content://x")))[0]
            .says(FAILED, "“No link” arrived without a usable stream link")
        assertNull("a refused queue leaves the player alone", playback.state.value)
        bus(play(track("m", "/media/missing.wav")))[0].says(FAILED, "(HTTP 404)", ErrorCode.STREAM_NOT_RESOLVED)
        assertTrue(playback.lastError.value!!.contains("HTTP 404"))
        assertEquals(ErrorCode.STREAM_NOT_RESOLVED, playback.state.value!!.failure!!.errorCode)
        bus(play(track("e", "/media/expired.wav")))[0].says(FAILED, "re-fetching it did not help (HTTP 403)")
        val (first, second) = bus(play(track("a")), play(track("b")))
        first.says(PARTIAL, "a newer play request replaced it")
        assertTrue(second.status != FAILED)
        bus(play(track("c")), MediaControl(MediaAction.PAUSE))[0].says(PARTIAL, "it was paused again before it made a sound")
        // A server that takes the connection and never answers.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use {
            val silent = MediaTrack("s", "Mute", audioUrl = "http://127.0.0.1:${it.localPort}/x.wav")
            bus(play(silent), stepMs = 100)[0].says(FAILED, "nothing was audible 12 seconds later", ErrorCode.TIMED_OUT)
        }
    }

    @Test fun queueAndSeekRules() {
        val idle = onMain { playback.seek(3) }
        assertEquals(ErrorCode.NOTHING_PLAYING, (idle as OpResult.Failed).errorCode)
        // The answer names the track the clamped index chose.
        val start = bus(play(track("a"), track("b"), start = 5))[0]
        start.says(PARTIAL, "“Tone b” by Stub is playing, with 1 more queued")
        assertEquals("Setup → Notifications", start.howToEnable)
        bus(MediaControl(MediaAction.PAUSE))
        assertEquals(1, playback.state.value!!.queueIndex)
        bus(MediaControl(MediaAction.NEXT))[0].says(PARTIAL, "still on its last track")
        onMain { playback.seek(999) }
        assertEquals(30_000.0, playback.positionMs.value.toDouble(), 5.0)
        onMain { playback.seek(-4) }
        assertEquals(0L, playback.positionMs.value)
        assertEquals(APPLIED, bus(MediaControl(MediaAction.PREVIOUS))[0].status)
        assertEquals(0, playback.state.value!!.queueIndex)
        bus(MediaControl(MediaAction.PREVIOUS))[0].says(PARTIAL, "restarted the current track")
        bus(play(track("a"), track("b"), start = -1))[0].says(PARTIAL, "“Tone a” by Stub is playing")
    }

    @Test fun answerNamesWhatIsMissing() {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
        // A refused bind must not count as bound: the next play still says so.
        repeat(2) {
            val o = bus(play(track("a")))[0]
            o.says(PARTIAL, "Android refused to create the playback service")
            assertNull("the missing service hides the notification note", o.howToEnable)
        }
        bus(play(track("v"), mode = MediaMode.VIDEO))[0].says(PARTIAL, "the picture is only drawn while")
    }
}
