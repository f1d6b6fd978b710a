package com.rallalin.agentbridge.control

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.media.AudioManager
import android.provider.Settings.System.ACCELEROMETER_ROTATION
import android.provider.Settings.System.SCREEN_BRIGHTNESS
import android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE
import android.provider.Settings.System.SCREEN_OFF_TIMEOUT
import android.provider.Settings.System.getInt
import android.view.KeyEvent.KEYCODE_MEDIA_PAUSE
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.BridgeHarness
import com.rallalin.agentbridge.answer
import com.rallalin.agentbridge.app
import com.rallalin.agentbridge.bridged
import com.rallalin.agentbridge.expect
import com.rallalin.agentbridge.grant
import com.rallalin.agentbridge.media.MediaPlayback
import com.rallalin.agentbridge.string
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class ControlCommandsTest {

    private fun setting(key: String) = getInt(app.contentResolver, key)

    private fun BridgeHarness.brightness(percent: Int, auto: Boolean = false) =
        command("""{"type":"set_brightness","percent":$percent,"auto":$auto}""")

    private fun BridgeHarness.timeout(seconds: Int?) = command("""{"type":"set_screen_timeout","seconds":$seconds}""")

    private fun BridgeHarness.open(url: String) = command("""{"type":"open_url","url":"$url","title":"Recipe"}""")

    @Test fun brightnessAndScreenTimeoutAreWrittenToSettings() = bridged {
        brightness(50).expect("APPLIED")
        assertEquals(0, setting(SCREEN_BRIGHTNESS_MODE))
        assertEquals(132, setting(SCREEN_BRIGHTNESS)) // 10 + 245 * 50 / 100 on this ROM's 10..255
        timeout(120).expect("APPLIED")
        assertEquals(120_000, setting(SCREEN_OFF_TIMEOUT))
        timeout(-5).expect("FAILED", "INTERNAL", "A screen timeout of -5s")
        assertEquals(120_000, setting(SCREEN_OFF_TIMEOUT))
    }

    @Test fun brightnessMapsOntoTheRomsRangeAndTimeoutsMeetTheAdminCap() = bridged {
        for ((percent, level) in listOf(0 to 10, 100 to 255, 150 to 255, -20 to 10, 1 to 12)) {
            brightness(percent).expect("APPLIED")
            assertEquals(level, setting(SCREEN_BRIGHTNESS))
        }
        brightness(80, auto = true).expect("APPLIED")
        assertEquals(1, setting(SCREEN_BRIGHTNESS_MODE))
        assertEquals(12, setting(SCREEN_BRIGHTNESS))
        timeout(null).expect("APPLIED")
        assertEquals(Int.MAX_VALUE, setting(SCREEN_OFF_TIMEOUT))
        val admin = ComponentName(app, "Admin")
        val policy = app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(policy).setActiveAdmin(admin)
        policy.setMaximumTimeToLock(admin, 60_000)
        timeout(300).expect("PARTIAL", null, "caps it at 60s")
        assertEquals(300_000, setting(SCREEN_OFF_TIMEOUT))
        timeout(60).expect("APPLIED")
        timeout(null).expect("PARTIAL", null, "set to never")
    }

    @Test fun torchIsSwitchedAndConfirmedByTheCameraService() {
        // The flash camera is probed once per process, and Robolectric keeps the process between tests.
        val probed = TorchController::class.java.getDeclaredField("probed").apply { isAccessible = true }
        probed.setBoolean(null, false)
        val cameras = app.getSystemService(CameraManager::class.java)!!
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(FLASH_INFO_AVAILABLE, true)
        })
        try {
            bridged {
                command("""{"type":"set_torch","on":true}""").expect("APPLIED")
                assertTrue(shadowOf(cameras).getTorchMode("0"))
                command("""{"type":"set_torch","on":false}""").expect("APPLIED")
                assertTrue(!shadowOf(cameras).getTorchMode("0"))
                command("""{"type":"set_torch","onn":true}""").expect("FAILED", "INTERNAL", "could not read the command")
            }
        } finally {
            probed.setBoolean(null, false)
        }
    }

    @Test fun mediaControlPressesTheMediaKeysWhenTheAppsPlayerIsIdle() = bridged {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        fun media(action: String) = command("""{"type":"media_control","action":"$action"}""")
        // Nothing plays, so paused is already what was asked for.
        media("pause").expect("APPLIED")
        assertEquals(listOf(KEYCODE_MEDIA_PAUSE, KEYCODE_MEDIA_PAUSE), audio.dispatchedMediaKeyEvents.map { it.keyCode })
        media("next").expect("PARTIAL", null, "nothing is playing")
        media("play").expect("PARTIAL", null, "nothing started playing")
        audio.setIsMusicActive(true)
        media("next").expect("APPLIED")
        media("pause").expect("PARTIAL", null, "does not answer media keys")
    }

    @Test fun mediaControlGoesToTheAppsOwnPlayerWhileItHoldsATrack() = bridged {
        val playback = MediaPlayback.of(app)
        server.sendCommand("""{"type":"play_media","mode":"audio","tracks":[{"videoId":"t1","title":"Tone",
            "audioUrl":"${server.baseUrl}/media/tone.wav?seconds=30"}]}""")
        idleUntil { playback.isLoaded }
        answer("""{"type":"media_control","action":"pause"}""").expect("APPLIED")
        assertEquals(false, playback.snapshot()!!.playing)
        answer("""{"type":"media_control","action":"stop"}""").expect("APPLIED")
        assertTrue(!playback.isLoaded)
        assertTrue(shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents.isEmpty())
    }

    @Test fun openUrlHandsThePageToTheBrowser() = bridged {
        ShadowSettings.setCanDrawOverlays(true)
        open(" HTTPS://example.com/soup ").expect("APPLIED")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/soup", view.dataString)
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))
        open("ftp://example.com/soup").expect("UNSUPPORTED", "URL_SCHEME_REFUSED", "not a web address")
    }

    @Test fun urlsAreCheckedAndAPageBehindTheLockScreenIsPointedAt() = bridged {
        ShadowSettings.setCanDrawOverlays(true)
        open("example.com").expect("UNSUPPORTED", "URL_SCHEME_REFUSED", "not a web address")
        open("http:soup").expect("UNSUPPORTED", "URL_SCHEME_REFUSED", "has no host")
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        grant(POST_NOTIFICATIONS)
        open("https://example.com/soup").expect("PARTIAL", "NEEDS_USER_TAP", "notification is now sitting there")
            .also { assertNull(it.string("howToEnable")) }
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1005)
        assertEquals("Recipe", note.extras.getString(Notification.EXTRA_TITLE))
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        open("https://example.com/soup").expect("PARTIAL", "NEEDS_USER_TAP", "nothing pointing at it")
            .also { assertEquals("Setup → Notifications", it.string("howToEnable")) }
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app).clearNextStartedActivities()
        open("https://example.com/soup").expect("UNSUPPORTED", "BACKGROUND_LAUNCH_BLOCKED", "drops the attempt")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun systemToggleSwitchesAndArmsItsRestore() = bridged {
        command("""{"type":"set_system_toggle","toggle":"AUTO_ROTATE","enabled":true,"restoreAfterMinutes":30}""")
            .expect("APPLIED")
        assertEquals(1, setting(ACCELEROMETER_ROTATION))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val restore = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.hasExtra("restoreTo") }
        assertEquals(false, shadowOf(restore.operation).savedIntent.getBooleanExtra("restoreTo", true))
        assertEquals(30 * 60_000.0, (restore.triggerAtMs - System.currentTimeMillis()).toDouble(), 60_000.0)
        alarms.fireAlarm(restore)
        idleUntil { container.eventLog.recent.value.first().kind == "toggle_restored" }
        assertEquals(0, setting(ACCELEROMETER_ROTATION))
        // Wi-Fi has no way to be switched on Android 10+ without Shizuku: refused, and nothing armed.
        command("""{"type":"set_system_toggle","toggle":"WIFI","enabled":false,"restoreAfterMinutes":5}""")
            .expect("UNSUPPORTED", "TOGGLE_NOT_AVAILABLE", "Wi-Fi")
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.hasExtra("restoreTo") })
    }

    @Test fun locationTrackingStreamsFixesAtTheAskedInterval() = bridged {
        fun track(on: Boolean, seconds: Int) =
            command("""{"type":"set_location_tracking","on":$on,"intervalSeconds":$seconds}""")
        track(true, 2).expect("UNSUPPORTED", "NO_LOCATION_PERMISSION")
        grant(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12; time = 1_000 },
        )
        try {
            // An interval below the floor is raised to 2 s.
            track(true, 0).expect("APPLIED")
            assertEquals(2, LocationHub.tracking.value.intervalSeconds)
            val first = server.awaitFrame("location")!!
            val since = System.currentTimeMillis()
            server.awaitFrame("location")!!
            assertTrue(System.currentTimeMillis() - since >= 1_500)
            assertEquals(51.5, first["location"]!!.jsonObject["lat"]!!.jsonPrimitive.double, 0.0)
            track(false, 8).expect("APPLIED")
            server.frames.clear()
            Thread.sleep(2_500)
            assertTrue(server.frames.none { it.string("t") == "location" })
        } finally {
            LocationHub.set(false, 8)
        }
    }
}
