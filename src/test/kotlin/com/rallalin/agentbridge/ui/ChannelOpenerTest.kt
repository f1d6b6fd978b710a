/*
 * Checks that channelOpener, built from the application context, starts an ACTION_VIEW activity
 * for the given URL with FLAG_ACTIVITY_NEW_TASK set.
 */
package com.rallalin.agentbridge.ui

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChannelOpenerTest {
    @Test fun aChannelUrlOpensAsAViewIntentInItsOwnTask() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        channelOpener(app)("https://video.example/c/news")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://video.example/c/news", started.action to started.dataString)
        // The flag is masked out because other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
