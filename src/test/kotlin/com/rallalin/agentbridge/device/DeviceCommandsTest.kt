package com.rallalin.agentbridge.device

import android.Manifest.permission.POST_NOTIFICATIONS
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallalin.agentbridge.accessibility.GuardAccessibilityService
import com.rallalin.agentbridge.app
import com.rallalin.agentbridge.bridged
import com.rallalin.agentbridge.core.VolumeStream
import com.rallalin.agentbridge.expect
import com.rallalin.agentbridge.grant
import com.rallalin.agentbridge.string
import com.rallalin.agentbridge.stubs.StubShizuku
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(AndroidJUnit4::class)
class DeviceCommandsTest {

    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    @Before @After fun guardOff() {
        GuardAccessibilityService.instance = null
    }

    @After fun tidy() = StubShizuku.uninstall()

    @Test fun volumeIsSetHeldAgainstDriftAndReleased() = bridged {
        // 20 is past this stream's top of 15, so it is set, and held, at 15.
        command("""{"type":"set_volume","stream":"MUSIC","level":20,"lock":true}""").expect("APPLIED")
        assertEquals(15, audio.getStreamVolume(STREAM_MUSIC))
        assertEquals(VolumeStream.MUSIC to 15, container.store.state.value.let { it.volumeLockStream to it.volumeLockLevel })
        audio.setStreamVolume(STREAM_MUSIC, 3, 0)
        idleUntil(5_000) { audio.getStreamVolume(STREAM_MUSIC) == 15 }
        command("""{"type":"release_volume_lock"}""").expect("APPLIED", null, "")
        assertNull(container.store.state.value.volumeLockStream)
        audio.setStreamVolume(STREAM_MUSIC, 3, 0)
        Thread.sleep(2_000)
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC))
        command("""{"type":"release_volume_lock"}""").expect("APPLIED", null, "No volume was being held.")
        // Silencing the ringer needs Do Not Disturb access; nothing is changed or held.
        command("""{"type":"set_volume","stream":"RING","level":0,"lock":true}""")
            .expect("UNSUPPORTED", "NOT_SUPPORTED_ON_DEVICE", "needs Do Not Disturb access")
        assertNull(container.store.state.value.volumeLockStream)
    }

    @Test fun dndAndRingerModeAreSwitched() = bridged {
        command("""{"type":"set_dnd","enabled":true}""").expect("UNSUPPORTED", "NO_PERMISSION", "Do Not Disturb access")
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        command("""{"type":"set_dnd","enabled":true}""").expect("APPLIED")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        command("""{"type":"set_dnd","enabled":false}""").expect("APPLIED")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        command("""{"type":"set_ringer_mode","mode":"vibrate"}""").expect("APPLIED")
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        command("""{"type":"set_ringer_mode","mode":"loud"}""").expect("FAILED", "INTERNAL", "could not read the command")
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    }

    @Test fun notifyPostsAReminder() = bridged {
        val stretch = """{"type":"notify","title":"Stretch","text":"Stand up for a minute"}"""
        command(stretch).expect("UNSUPPORTED", "NO_PERMISSION", "Notifications are turned off")
        grant(POST_NOTIFICATIONS)
        command(stretch).expect("APPLIED")
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("Stretch", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stand up for a minute", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("reminders", posted.channelId)
        command("""{"type":"notify","title":" "}""").expect("FAILED", "INTERNAL", "needs a title")
        assertEquals(1, shadowOf(notifications).size())
    }

    @Test fun deviceInfoNamesTheModelAndroidAndNetwork() = bridged {
        val info = command("""{"type":"get_device_info","id":"c1"}""")
            .expect("APPLIED", null, "robolectric robolectric, Android 15 (SDK 35), on mobile data.")
        assertEquals("c1", info.string("id"))
        assertEquals("get_device_info", info.string("kind"))
    }

    @Test fun unlockScreenWakesThePhoneAndSaysWhatLockRemains() = bridged {
        command("""{"type":"unlock_screen","reason":"show the map"}""").expect("APPLIED")
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        command("""{"type":"unlock_screen"}""").expect("PARTIAL", "NEEDS_USER_TAP", "needs one swipe on the phone")
        // With Shizuku the shell dismisses a swipe lock.
        StubShizuku.install()
        command("""{"type":"unlock_screen"}""").expect("APPLIED")
        assertFalse(app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
        keyguard.setKeyguardLocked(true)
        keyguard.setIsKeyguardSecure(true)
        command("""{"type":"unlock_screen"}""").expect("UNSUPPORTED", "KEYGUARD_SECURE", "PIN, pattern")
    }

    @Test fun navigateGoesThroughTheAccessibilityGuard() = bridged {
        command("""{"type":"navigate","action":"home"}""").expect("UNSUPPORTED", "NO_ACCESSIBILITY", "guard is off")
        val guard = Robolectric.setupService(GuardAccessibilityService::class.java)
        GuardAccessibilityService.instance = guard
        command("""{"type":"navigate","action":"home"}""").expect("APPLIED")
        command("""{"type":"navigate","action":"close_app"}""").expect("APPLIED")
        command("""{"type":"navigate","action":"sideways"}""").expect("FAILED", "INTERNAL", "could not read the command")
        assertEquals(listOf(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(guard).globalActionsPerformed)
    }
}
