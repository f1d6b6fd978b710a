package com.rallalin.agentbridge

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HarnessSmokeTest {
    @Test fun deviceInfoComesBackAsAnOutcome() {
        val h = BridgeHarness().connect()
        try {
            val outcome = h.command("""{"type":"get_device_info","id":"c1"}""")
            assertEquals("c1", outcome["id"]!!.jsonPrimitive.content)
            assertEquals("APPLIED", outcome["status"]!!.jsonPrimitive.content)
        } finally { h.close() }
    }
}
