package com.rallalin.agentbridge

import com.rallalin.agentbridge.stubs.StubAgentServer

/**
 * The app as every test starts it: its enrolment console setting points at a stand-in console on
 * 127.0.0.1, so no background round calls the built-in address or goes on to sweep the subnet.
 */
class TestAgentBridgeApp : AgentBridgeApp() {
    override fun onCreate() {
        AgentStore(this).update { it.copy(enrollConsoleUrl = console.baseUrl) }
        super.onCreate()
    }

    companion object {
        val console by lazy { StubAgentServer("Test console") }
    }
}
