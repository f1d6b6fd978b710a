package com.rallalin.agentbridge

import android.app.Application
import com.rallalin.agentbridge.control.ToggleRestore
import com.rallalin.agentbridge.pairing.AutoEnroll
import com.rallalin.agentbridge.power.PowerButtonGuard
import com.rallalin.agentbridge.reminder.LocalReminders
import kotlinx.coroutines.launch

/**
 * The process: holds the one [Container] and starts what runs for as long as the app does — the
 * bridge, auto-enrolment, the volume hold, the update check — and re-arms what a restart lost.
 */
open class AgentBridgeApp : Application() {

    val container: Container by lazy { Container(this) }

    override fun onCreate() {
        super.onCreate()
        container.bridge.start()
        container.holdVolume()
        AutoEnroll.start(this, container.scope)
        PowerButtonGuard.watchShutdown(this)
        LocalReminders.restoreAll(this)
        ToggleRestore.restorePending(this)
        container.scope.launch { container.updater.check(container.updater.effectiveUrl()) }
    }
}
