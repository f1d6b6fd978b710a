package com.rallalin.agentbridge

import android.content.Context
import com.rallalin.agentbridge.bridge.BridgeClient
import com.rallalin.agentbridge.enforce.Enforcer
import com.rallalin.agentbridge.update.Updater
import com.rallalin.agentbridge.volume.VolumeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Everything the app's parts share, one per process. */
class Container(val app: Context) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val store = AgentStore(app)
    val eventLog = EventLog()
    val bus = CommandBus(this)
    val bridge = BridgeClient(this)
    val deviceState = DeviceStateSource(this)
    val updater = Updater(app, store)

    /** What this phone can do right now; rebuilt on each call because grants come and go. */
    fun enforcer(): Enforcer = Enforcer(app)

    /** While a stream is held, put it back within a second of anyone moving it. */
    internal fun holdVolume() {
        val volume = VolumeController(app)
        scope.launch {
            while (true) {
                val held = store.state.value
                held.volumeLockStream?.let { volume.reassertIfDrifted(it, held.volumeLockLevel) }
                delay(1_000)
            }
        }
    }
}

val Context.container: Container
    get() = (applicationContext as AgentBridgeApp).container

@JvmName("containerOf")
fun getContainer(context: Context): Container = context.container

@JvmName("containerOfReceiver")
fun Context.getContainer(): Container = container
