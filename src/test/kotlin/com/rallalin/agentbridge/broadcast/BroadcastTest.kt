package com.rallalin.agentbridge.broadcast

import android.app.AlarmManager
import android.app.Application
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.ui.MainActivity
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech

// A phone-sized screen: the call controls sit below Robolectric's default 470dp height.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class BroadcastTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val h = BridgeHarness().connect()
    private val audio = app.getSystemService(AudioManager::class.java)!!

    @After fun close() {
        BroadcastRegistry.clear()
        h.close()
    }

    /** Idle the main looper, the clock moving, until [done]. */
    private fun idle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    private fun waitText(text: String) = idle { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(label: String) {
        rule.onNodeWithContentDescription(label).performClick()
        rule.waitForIdle()
    }

    private fun ack() = h.server.acks.poll(10, TimeUnit.SECONDS)
    private fun status(o: kotlinx.serialization.json.JsonObject) = o["status"]!!.jsonPrimitive.content
    private fun state(id: String, path: String, title: String = "") =
        BroadcastUiState(id, h.server.baseUrl + path, "Mum", title, true)

    @Test fun broadcastVoiceRingsPlaysAndAcksHeard() {
        ShadowSettings.setCanDrawOverlays(true)
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        val o = h.command("""{"type":"broadcast_voice","id":"b1","broadcastId":"bc1",
            "audioUrl":"${h.server.baseUrl}/broadcast/bc1.wav?seconds=30","fromLabel":"Mum","title":"Dinner"}""")
        assertEquals("APPLIED", status(o))
        assertEquals(BroadcastActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        ActivityScenario.launch(BroadcastActivity::class.java).use {
            rule.onNodeWithText("Voice message · Dinner").assertExists()
            assertTrue(vibrator.isVibrating)
            // Robolectric's audio track takes a whole play at once, so play 1 could start and end
            // between two looks; this speaker holds play 1's sound until the screen has shown it.
            val shown = CountDownLatch(1)
            ShadowAudioTrack.addAudioDataListener { track, _, _ -> if (track.playState == AudioTrack.PLAYSTATE_PLAYING) shown.await() }
            tap("Answer")
            assertFalse(vibrator.isVibrating)
            waitText("Playing — 1 of 3")
            shown.countDown()
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
            val focus = shadowOf(audio).lastAudioFocusRequest
            assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus?.durationHint)
            assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus!!.audioFocusRequest.audioAttributes.usage)
            tap("Speaker")
            rule.onNodeWithContentDescription("Speaker on").assertExists()
            assertEquals(speaker, audio.communicationDevice)
            tap("End")
            assertEquals("bc1" to "heard", ack())
            assertNull(BroadcastRegistry.state.value)
            assertEquals(AudioManager.MODE_NORMAL, audio.mode)
            assertSame(focus.audioFocusRequest, shadowOf(audio).lastAbandonedAudioFocusRequest)
        }
    }

    @Test fun callMeRingsAndSpeaksTheReason() {
        val o = h.command("""{"type":"call_me","id":"m1","reason":"Take your pills"}""")
        assertEquals("PARTIAL", status(o))
        assertEquals("BACKGROUND_LAUNCH_BLOCKED", o["errorCode"]!!.jsonPrimitive.content)
        ActivityScenario.launch(BroadcastActivity::class.java).use {
            it.onActivity { a -> assertTrue(shadowOf(a).showWhenLocked && shadowOf(a).turnScreenOn) }
            rule.onNodeWithText("Your agent").assertExists()
            rule.onNodeWithText("Voice message · Take your pills").assertExists()
            tap("Answer")
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            assertEquals(List(3) { "Take your pills" }, tts.spokenTextList)
            rule.onNodeWithContentDescription("Remind").assertDoesNotExist()
            // A second call while the screen is up speaks its own reason.
            h.command("""{"type":"call_me","id":"m2","reason":"Ring the dentist"}""")
            rule.onNodeWithText("Voice message · Ring the dentist").assertExists()
            tap("Answer")
            val second = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            second.onInitListener.onInit(TextToSpeech.SUCCESS)
            assertEquals(List(3) { "Ring the dentist" }, second.spokenTextList)
            tap("End")
            assertNull(BroadcastRegistry.state.value)
            assertNull(h.server.acks.poll(1, TimeUnit.SECONDS))
        }
    }

    @Test fun ringMeOnGuardsScreenRaisesTheCallScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Guards").performClick()
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ring me"))
            rule.onNodeWithText("Time to stand up and stretch").performTextClearance()
            rule.onNodeWithText("What it says").performTextInput("Call grandma")
            rule.onNodeWithText("Ring me").performClick()
            h.idleUntil { BroadcastRegistry.state.value?.title == "Call grandma" }
            assertEquals("tts:Call grandma", BroadcastRegistry.state.value!!.audioUrl)
        }
    }

    @Test fun declineAndUnansweredAckDeclined() {
        BroadcastRegistry.show(app, state("bc2", "/broadcast/bc2.wav"))
        ActivityScenario.launch(BroadcastActivity::class.java).use {
            rule.onNodeWithText("Incoming voice message…").assertExists()
            tap("Decline")
            assertEquals("bc2" to "declined", ack())
            assertNull(BroadcastRegistry.state.value)
        }
        BroadcastRegistry.show(app, state("bc3", "/broadcast/bc3.wav"))
        ActivityScenario.launch(BroadcastActivity::class.java).use {
            rule.mainClock.advanceTimeBy(44_000)
            rule.waitForIdle()
            assertNull(h.server.acks.poll(1, TimeUnit.SECONDS))
            rule.mainClock.advanceTimeBy(2_000)
            rule.waitForIdle()
            assertEquals("bc3" to "declined", ack())
            assertNull(BroadcastRegistry.state.value)
        }
    }

    @Test fun statusLineAndRemind() {
        // The message has ended when its last play ends, not between plays.
        val player = BroadcastPlayer(app, h.server.baseUrl + "/broadcast/bc6.wav?seconds=1")
        var endedAt = 0
        CoroutineScope(Dispatchers.Unconfined).launch {
            player.finishedOnce.first { it }
            endedAt = player.currentPlay.value
        }
        player.play(3)
        idle { endedAt != 0 }
        assertEquals(3, endedAt)
        player.release()
        BroadcastRegistry.show(app, state("bc4", "/media/missing.wav", "Lost"))
        ActivityScenario.launch(BroadcastActivity::class.java).use {
            tap("Answer")
            waitText("The voice message could not be played (ERROR_CODE_IO_BAD_HTTP_STATUS).")
            tap("End")
            ack()
        }
        val s = state("bc5", "/broadcast/bc5.wav?seconds=2", "Rent")
        BroadcastRegistry.show(app, s)
        val before = System.currentTimeMillis()
        ActivityScenario.launch(BroadcastActivity::class.java).use {
            tap("Answer")
            waitText("Message ended · Repeat to hear it again")
            val written = AtomicInteger()
            val sound = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.addAndGet(data.size) }
            ShadowAudioTrack.addAudioDataListener(sound)
            tap("Repeat")
            idle { written.get() > 0 }
            ShadowAudioTrack.removeAudioDataListener(sound)
            tap("Remind")
            rule.onNodeWithText("1h").performClick()
            rule.waitForIdle()
            assertEquals("bc5" to "snoozed_60m", ack())
            assertNull(BroadcastRegistry.state.value)
        }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertTrue(alarm.triggerAtMs - before in 3_600_000L..3_660_000L)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(s, BroadcastRegistry.state.value)
    }
}
