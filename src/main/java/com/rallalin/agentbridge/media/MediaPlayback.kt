package com.rallalin.agentbridge.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSessionService
import com.rallalin.agentbridge.container
import com.rallalin.agentbridge.bridge.NowPlaying
import com.rallalin.agentbridge.core.ErrorCode
import com.rallalin.agentbridge.core.MediaAction
import com.rallalin.agentbridge.core.MediaMode
import com.rallalin.agentbridge.core.MediaTrack
import com.rallalin.agentbridge.core.OpResult
import com.rallalin.agentbridge.permissions.Permissions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Phone-local playback through a single process-wide [ExoPlayer].
 *
 * Every command hops to the main thread before touching the player. A
 * composable can lend its [SurfaceView] through [attachVideoSurface] so video
 * is drawn while it is on screen; without one, only the sound plays.
 */
class MediaPlayback private constructor(context: Context) {

    /**
     * The application context is kept because the single instance lives for the whole process, and
     * an Activity context held here would outlive its screen.
     */
    private val app = context.applicationContext
    /**
     * SupervisorJob keeps one failing child, such as the ticker or the recovery work, from
     * cancelling the whole scope; Main.immediate runs at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow<PlaybackState?>(null)
    val state: StateFlow<PlaybackState?> = _state.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    /**
     * The most recent sign that playback broke, or `null` once it is healthy
     * again.
     */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private var player: ExoPlayer? = null
    private var videoSurface: SurfaceView? = null

    /**
     * What [player] last broke on, kept until a retry or a new play clears it.
     */
    private var failure: PlaybackFailure? = null

    /**
     * Recovery from stale stream links. See [StaleUrlRecovery].
     */
    private var recovery: StaleUrlRecovery? = null

    /**
     * Whether the most recent [PlaybackService] bring-up was refused foreground
     * status. Reset by each play call and read once its start is known.
     */
    @Volatile
    private var foregroundRefused = false

    /** The tracks of the last play call, indexed by the player's current item. */
    private var queue: List<MediaTrack> = emptyList()

    private var mode: MediaMode = MediaMode.AUDIO

    /**
     * The one HTTP stack that fetches stream bytes, with a fixed user agent
     * and explicit timeouts.
     */
    private val httpDataSourceFactory by lazy {
        // Connect and read each give up after 15 seconds, so a dead link ends in an error the wait
        // can report instead of a hang.
        DefaultHttpDataSource.Factory()
            .setUserAgent("AgentBridge/0.42.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
    }

    // --- snapshot ------------------------------------------------------------

    /** True once the player holds at least one item. */
    val isLoaded: Boolean get() = _state.value != null

    /** A current-state read for `nowPlaying`; `null` means nothing is loaded. */
    fun snapshot(): NowPlaying? {
        val current = _state.value ?: return null
        // Position is truncated to whole seconds, so 61_900 ms gives 61; the duration the player
        // knows is preferred over the track's own durationSeconds.
        return NowPlaying(
            current.track.videoId,
            current.track.title,
            current.track.uploader,
            (_positionMs.value / 1000).toInt().coerceAtLeast(0),
            current.durationMs?.let { (it / 1000).toInt() }
                ?: current.track.durationSeconds,
            current.playing,
            current.queueLength,
            current.queueIndex,
        )
    }

    // --- commands ------------------------------------------------------------

    /**
     * Replace the queue and start at [startIndex]. The answer is given only
     * once the player has become audible, broken, been superseded by a newer
     * play call, or run out of time.
     */
    suspend fun play(
        tracks: List<MediaTrack>,
        mode: MediaMode,
        startIndex: Int,
        startAtSeconds: Int?,
    ): OpResult = onPlayerThread {
        // This must come before the index is clamped: coerceIn over the empty range of an empty
        // list throws IllegalArgumentException.
        if (tracks.isEmpty()) {
            return@onPlayerThread OpResult.Failed(
                "The play request arrived with an empty track list, so there was nothing to play.",
                ErrorCode.INTERNAL,
            )
        }
        // The first track with a refusal decides the answer, and the player is not touched at all
        // when any track is refused.
        tracks.firstNotNullOfOrNull { it.refusalReason() }?.let {
            return@onPlayerThread OpResult.Failed(it, ErrorCode.INTERNAL)
        }

        val playerInstance = ensurePlayer()
        // An out-of-range start is clamped rather than refused; with three tracks, 5 becomes 2 and
        // -1 becomes 0.
        val index = startIndex.coerceIn(tracks.indices)
        // 90 seconds becomes 90_000 ms, with Long arithmetic so large values cannot overflow; a
        // negative start counts as 0, and null uses C.TIME_UNSET so the item starts at its default
        // position.
        val startMs = startAtSeconds?.coerceAtLeast(0)?.let { it * 1000L } ?: C.TIME_UNSET
        val track = tracks[index]

        // Only one wait is live at a time: an earlier play still waiting is
        // answered as superseded.
        startWait?.complete(StartOutcome.Superseded)

        queue = tracks
        this.mode = mode
        // The failure, recovery and refusal flag are reset before the new sources are set;
        // otherwise a failure left from the previous queue would make the wait answer Broke at
        // once.
        clearFailure()
        recovery?.reset()
        foregroundRefused = false

        playerInstance.setMediaSources(
            tracks.map { it.toMediaSource(mode, httpDataSourceFactory) },
            index,
            startMs,
        )
        playerInstance.prepare()
        playerInstance.play()
        // State is published before the wait so that isLoaded and nowPlaying already see the new
        // queue while the start is pending.
        publish()

        // This answers true without binding again when the service is already bound from an
        // earlier play.
        val serviceBound = bindPlaybackService()

        when (val outcome = awaitAudibleStart(playerInstance)) {
            StartOutcome.Audible -> Unit
            is StartOutcome.Broke -> return@onPlayerThread OpResult.Failed(
                outcome.failure.reason,
                outcome.failure.errorCode,
            )
            StartOutcome.Silent -> return@onPlayerThread OpResult.Failed(
                "“${track.title}” was loaded and the player was told to start, but nothing was " +
                    "audible 12 seconds later, so this is not being " +
                    "reported as playing. The phone is still trying — if it does start, it pushes " +
                    "its state and nowPlaying will say so.",
                ErrorCode.TIMED_OUT,
            )
            StartOutcome.Suppressed -> return@onPlayerThread OpResult.Partial(
                "“${track.title}” by ${track.uploader} is loaded and ready",
                "no sound is coming out yet, because something else on the phone holds the audio " +
                    "focus — a call, or another player. It starts on its own when that ends; " +
                    "nothing needs asking again",
            )
            StartOutcome.Paused -> return@onPlayerThread OpResult.Partial(
                "“${track.title}” by ${track.uploader} is loaded",
                "it was paused again before it made a sound — either from the notification or " +
                    "because the phone refused this app audio focus outright — so it will not " +
                    "start until play is pressed or the song is asked for again",
            )
            StartOutcome.Superseded -> return@onPlayerThread OpResult.Partial(
                "“${track.title}” was loaded",
                "a newer play request replaced it before it made a sound, so this one never " +
                    "played; that request answers for what is playing now",
            )
        }

        // Give the service a moment to settle into the foreground before
        // reading whether it was refused.
        delay(FOREGROUND_SETTLE_MS)

        // The first reason the transport is missing, paired with where to fix it.
        val surface: Pair<String, String?>? = when {
            // The checks run in order and only the first match is reported, so a missing service
            // hides a foreground refusal or disabled notifications.
            !serviceBound -> "there is no playback notification and headset buttons will not " +
                "reach this player, because Android refused to create the playback service" to null
            foregroundRefused -> "there is no playback notification and the system may stop the " +
                "music at any moment, because it refused to let the playback service run in the " +
                "foreground — headset buttons still work" to "Setup → Display over other apps"
            !Permissions.canPostNotifications(app) -> "there is nothing on screen to control it " +
                "from, because notifications are turned off for Harborlight — the music plays " +
                "and headset buttons still work" to "Setup → Notifications"
            else -> null
        }

        // Video without an attached surface plays as sound only.
        val picture = if (mode == MediaMode.VIDEO && videoSurface == null) {
            "the picture is only drawn while Harborlight is open on screen — the sound plays either way"
        } else {
            null
        }

        val notes = listOfNotNull(surface?.first, picture)
        // The call answers Ok only when there is nothing at all to mention about the service, the
        // notification or the picture.
        if (notes.isEmpty()) return@onPlayerThread OpResult.Ok
        OpResult.Partial(
            "“${track.title}” by ${track.uploader} is playing" +
                if (tracks.size > 1) ", with ${tracks.size - 1} more queued" else "",
            notes.joinToString("; "),
            surface?.second,
        )
    }

    /**
     * Wait for the player started in [play] to become audible, break, or be
     * superseded by a newer play call — answering [StartOutcome.Silent] once
     * [START_TIMEOUT_MS] has passed without any of these.
     *
     * [verdict] is re-checked whenever the player signals a change.
     */
    private suspend fun awaitAudibleStart(playerInstance: ExoPlayer): StartOutcome {
        // The listener only fires on change, so a start that is already decided has to be read
        // here first.
        verdict(playerInstance)?.let { return it }

        val awaited = CompletableDeferred<StartOutcome>()
        // Stored so that noteFailure, or a newer play, can complete this wait from outside the
        // listener.
        startWait = awaited
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // complete on an already finished deferred does nothing, so the first decided
                // verdict is the one returned.
                verdict(player)?.let(awaited::complete)
            }
        }
        playerInstance.addListener(listener)
        return try {
            // A timeout gives null, which is read as Silent.
            withTimeoutOrNull(START_TIMEOUT_MS) { awaited.await() } ?: StartOutcome.Silent
        } finally {
            // The listener and the wait must not outlive the call.
            playerInstance.removeListener(listener)
            // A newer play may already have stored its own wait here; only this call's wait is
            // cleared.
            if (startWait === awaited) startWait = null
        }
    }

    /** How the start looks right now, or `null` while it is still undecided. */
    private fun verdict(player: Player): StartOutcome? = when {
        // Sound wins over everything, even a failure recorded earlier in the same event batch.
        player.isPlaying -> StartOutcome.Audible
        // A recorded failure outranks the player's own ended state.
        failure != null -> StartOutcome.Broke(failure!!)
        // A queue that ended without ever sounding counts as silent, not as broken.
        player.playbackState == Player.STATE_ENDED -> StartOutcome.Silent
        // Checked before the suppression reason.
        !player.playWhenReady -> StartOutcome.Paused
        // Loaded, told to play, and still not allowed to make a sound.
        player.playbackState == Player.STATE_READY &&
            player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
            -> StartOutcome.Suppressed
        else -> null
    }

    suspend fun resume(): OpResult = onPlayerThread {
        val playerInstance = loadedPlayer() ?: return@onPlayerThread nothingPlaying("resume")
        // An idle player is about to be prepared again, so this is a retry:
        // reset the stale-link recovery and forget the old failure.
        if (playerInstance.playbackState == Player.STATE_IDLE) {
            // Stale-link recovery restarts its count for the new attempt.
            recovery?.reset()
            clearFailure()
        }
        // Prepares an idle player and restarts an ended one before playing, which plain play()
        // would not do.
        Util.handlePlayButtonAction(playerInstance)
        publish()
        OpResult.Ok
    }

    suspend fun pause(): OpResult = onPlayerThread {
        val playerInstance = loadedPlayer() ?: return@onPlayerThread nothingPlaying("pause")
        playerInstance.pause()
        publish()
        OpResult.Ok
    }

    suspend fun stop(): OpResult = onPlayerThread {
        val playerInstance = loadedPlayer() ?: return@onPlayerThread nothingPlaying("stop")
        // The player is paused before the queue is cleared.
        playerInstance.pause()
        playerInstance.clearMediaItems()
        queue = emptyList()
        recovery?.reset()
        clearFailure()
        publish()
        // Unbinding comes last, after the cleared state is published, so the service outlives the
        // final update.
        unbindPlaybackService()
        OpResult.Ok
    }

    suspend fun next(): OpResult = onPlayerThread {
        val playerInstance = loadedPlayer() ?: return@onPlayerThread nothingPlaying("skip")
        if (!playerInstance.hasNextMediaItem()) {
            return@onPlayerThread OpResult.Partial(
                "the queue is still on its last track",
                "there is nothing after it to skip to",
            )
        }
        playerInstance.seekToNextMediaItem()
        publish()
        OpResult.Ok
    }

    suspend fun previous(): OpResult = onPlayerThread {
        val playerInstance = loadedPlayer() ?: return@onPlayerThread nothingPlaying("go back")
        if (!playerInstance.hasPreviousMediaItem()) {
            // With no earlier item, "previous" restarts the current one; only the position is
            // resampled, since the item itself has not changed.
            playerInstance.seekTo(0)
            samplePosition()
            return@onPlayerThread OpResult.Partial(
                "restarted the current track from the beginning",
                "there is nothing before it in the queue",
            )
        }
        playerInstance.seekToPreviousMediaItem()
        publish()
        OpResult.Ok
    }

    suspend fun seek(seconds: Int): OpResult = onPlayerThread {
        val playerInstance = loadedPlayer() ?: return@onPlayerThread nothingPlaying("seek")
        if (!playerInstance.isCurrentMediaItemSeekable) {
            return@onPlayerThread OpResult.Unsupported(
                "This stream cannot be seeked — a live broadcast has no fixed position to move to.",
                errorCode = ErrorCode.NOT_SUPPORTED_ON_DEVICE,
            )
        }
        // Clamped to the duration when it is known.
        val durationMs = playerInstance.duration.takeIf { it != C.TIME_UNSET }
        // seek(400) on a 300-second track gives 400_000 ms, which is clamped to 300_000; negative
        // seconds seek to 0.
        val target = seconds.coerceAtLeast(0) * 1000L
        playerInstance.seekTo(durationMs?.let { target.coerceAtMost(it) } ?: target)
        // Only the position is sampled here; any state change from the seek reaches the flows
        // through Mirror.
        samplePosition()
        OpResult.Ok
    }

    suspend fun control(action: MediaAction): OpResult = when (action) {
        // PLAY maps to resume, so it never reloads a queue.
        MediaAction.PLAY -> resume()
        MediaAction.PAUSE -> pause()
        MediaAction.STOP -> stop()
        MediaAction.NEXT -> next()
        MediaAction.PREVIOUS -> previous()
    }

    // --- video on screen -----------------------------------------------------

    /** The composable's surface, lent to the player while it is on screen. */
    fun attachVideoSurface(view: SurfaceView) {
        videoSurface = view
        // When no player exists yet, ensurePlayer applies the stored surface once it creates one.
        player?.setVideoSurfaceView(view)
    }

    fun detachVideoSurface(view: SurfaceView) {
        // Only the current surface is cleared, so a screen leaving after a newer one has attached
        // does not blank the new one.
        if (videoSurface === view) {
            videoSurface = null
            player?.clearVideoSurfaceView(view)
        }
    }

    // --- internals -----------------------------------------------------------

    internal fun ensurePlayer(): ExoPlayer {
        // Each instance ever builds only one player; later calls reuse it.
        player?.let { return it }

        val instance = ExoPlayer.Builder(app)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpDataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus= */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // Attached before the mirroring listener.
        val handler = StaleUrlRecovery(instance, scope) { error ->
            noteFailure(PlaybackFailure(error.asUserFacingReason(), error.asErrorCode()))
        }
        instance.addListener(handler)
        recovery = handler
        instance.addListener(Mirror())

        player = instance
        // A surface attached before the player existed is applied here.
        videoSurface?.let(instance::setVideoSurfaceView)
        return instance
    }

    /**
     * Recompute [state] from the engine.
     */
    private fun publish() {
        val playerInstance = player
        // C.INDEX_UNSET is negative, so getOrNull yields null and the state is cleared.
        val current = queue.getOrNull(playerInstance?.currentMediaItemIndex ?: C.INDEX_UNSET)
        // A null state is what makes isLoaded false and snapshot return null.
        if (playerInstance == null || current == null || playerInstance.mediaItemCount == 0) {
            _state.value = null
            _positionMs.value = 0L
            return
        }
        _state.value = PlaybackState(
            current,
            mode,
            playerInstance.isPlaying,
            playerInstance.duration
                .takeIf { it != C.TIME_UNSET && it > 0L },
            playerInstance.currentMediaItemIndex,
            queue.size,
            failure,
        )
        samplePosition()
    }

    private fun samplePosition() {
        val playerInstance = player ?: run {
            _positionMs.value = 0L
            return
        }
        // Sampled, not pushed: ExoPlayer fires no callback as time advances.
        _positionMs.value = playerInstance.currentPosition.coerceAtLeast(0L)
    }

    private var ticker: Job? = null

    /**
     * Keep the position flow live while playing, and stop ticking when not.
     */
    private fun retickPosition(playing: Boolean) {
        // The earlier loop is cancelled first, so at most one ticker runs at a time.
        ticker?.cancel()
        samplePosition()
        if (!playing) return
        // The loop runs on the main-thread scope, so every read of the player stays on its
        // required thread.
        ticker = scope.launch {
            while (true) {
                delay(POSITION_SAMPLE_MS)
                samplePosition()
            }
        }
    }

    /** Record a failure, publish it, and answer a pending start with it. */
    private fun noteFailure(found: PlaybackFailure) {
        failure = found
        _lastError.value = found.reason
        publish()
        // The ticker stops while broken, leaving the position at its last sample.
        retickPosition(false)
        startWait?.complete(StartOutcome.Broke(found))
        // A failing event log must not break failure handling, so any throw is swallowed.
        runCatching { app.container.eventLog.record("playback_failed", found.reason) }
    }

    /**
     * Forget a remembered failure.
     */
    private fun clearFailure() {
        // This is a no-op when nothing is remembered.
        if (failure == null && _lastError.value == null) return
        failure = null
        _lastError.value = null
    }

    private var serviceBound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) = Unit
        override fun onServiceDisconnected(name: ComponentName?) = Unit
        override fun onNullBinding(name: ComponentName?) = Unit
    }

    private fun bindPlaybackService(): Boolean {
        if (serviceBound) return true
        val intent = Intent(app, PlaybackService::class.java)
            .setAction(MediaSessionService.SERVICE_INTERFACE)
        // A thrown bind is logged and reported as not bound rather than failing the play call.
        return runCatching { app.bindService(intent, connection, Context.BIND_AUTO_CREATE) }
            .onFailure { Log.w(TAG, "could not bind the playback service", it) }
            .also { serviceBound = it.getOrDefault(false) }
            .getOrDefault(false)
    }

    private fun unbindPlaybackService() {
        if (!serviceBound) return
        // The flag is cleared before unbinding, so a throwing unbind is neither retried nor
        // repeated by a later stop.
        serviceBound = false
        runCatching { app.unbindService(connection) }
            .onFailure { Log.w(TAG, "could not unbind the playback service", it) }
    }

    /**
     * Called by [PlaybackService] when Android refused it foreground status;
     * the play that is waiting for sound reads it once the answer is in.
     */
    internal fun noteForegroundRefusal() {
        foregroundRefused = true
    }

    /** Run engine work on the thread ExoPlayer insists on. */
    private suspend fun <T> onPlayerThread(block: suspend () -> T): T =
        withContext(Dispatchers.Main.immediate) { block() }

    /** The engine, but only if it actually holds a loaded queue. */
    private fun loadedPlayer(): ExoPlayer? =
        player?.takeIf { it.mediaItemCount > 0 }

    private fun nothingPlaying(verb: String): OpResult = OpResult.Failed(
        "There is nothing for this phone's own player to $verb — it has no track loaded.",
        ErrorCode.NOTHING_PLAYING,
    )

    /**
     * Mirrors the engine into the flows.
     */
    private inner class Mirror : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Any sound, or a move to another item, counts as recovery and clears the remembered
            // failure.
            if (player.isPlaying || events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                clearFailure()
            }
            if (events.containsAny(
                    Player.EVENT_MEDIA_ITEM_TRANSITION,
                    Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_TIMELINE_CHANGED,
                    Player.EVENT_POSITION_DISCONTINUITY,
                )
            ) {
                publish()
            }
            if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
                // Ticking starts or stops with isPlaying, sampling the position once either way.
                retickPosition(player.isPlaying)
            }
        }
    }

    /**
     * How a play call's wait for sound came out.
     */
    private sealed interface StartOutcome {
        data object Audible : StartOutcome
        data object Silent : StartOutcome
        data object Paused : StartOutcome
        data object Suppressed : StartOutcome
        data object Superseded : StartOutcome
        data class Broke(val failure: PlaybackFailure) : StartOutcome
    }

    /**
     * The start a play call is currently waiting on, if any.
     */
    private var startWait: CompletableDeferred<StartOutcome>? = null

    companion object {
        /** The one player and therefore one session for the whole process. */
        @Volatile
        private var instance: MediaPlayback? = null

        private const val FOREGROUND_SETTLE_MS = 250L

        private const val POSITION_SAMPLE_MS = 500L

        /** How long a play call waits for sound before answering. */
        private const val START_TIMEOUT_MS = 12_000L

        private const val TAG = "MediaPlayback"

        /**
         * The process-wide engine, created on first use.
         */
        fun of(context: Context): MediaPlayback =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads racing on first use still create
                // only one instance.
                instance ?: MediaPlayback(context).also { instance = it }
            }
    }
}
