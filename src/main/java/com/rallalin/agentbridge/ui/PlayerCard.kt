/*
 * Renders the loaded item from MediaPlayback as a card, reading its state, position and last error
 * as lifecycle-aware flows. A local drag fraction overrides the reported position on the slider
 * and elapsed label until the drag ends. The fraction is then turned into whole seconds for seek.
 * Each transport button launches a suspending playback call in this composition's coroutine scope.
 * In video mode a SurfaceView replaces the artwork; it is attached to the player on creation and
 * detached on release.
 */
package com.rallalin.agentbridge.ui

import android.graphics.Bitmap
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rallalin.agentbridge.core.MediaMode
import com.rallalin.agentbridge.media.ArtworkLoader
import com.rallalin.agentbridge.media.MediaPlayback
import kotlinx.coroutines.launch

/**
 * "Now playing" — artwork, title, a seekable timeline, transport (skip back / play-pause /
 * skip forward / stop), an inline video surface when the mode is video, and a track counter
 * when a multi-track queue is loaded. Renders only while something is actually loaded, so an
 * idle player stays out of the layout.
 */
@Composable
fun PlayerCard() {
    val context = LocalContext.current
    // Remembered so recomposition reuses the same MediaPlayback instance instead of calling
    // of(context) each time.
    val playback = remember { MediaPlayback.of(context) }
    val scope = rememberCoroutineScope()
    val playbackState = playback.state.collectAsStateWithLifecycle()
    val positionMs by playback.positionMs.collectAsStateWithLifecycle()
    val lastError by playback.lastError.collectAsStateWithLifecycle()
    val state = playbackState.value ?: return

    // Held while the user drags the seek handle, so the reported position doesn't fight the finger.
    val dragFraction = remember { mutableStateOf<Float?>(null) }

    SectionCard(title = "Now playing") {
        if (state.mode == MediaMode.VIDEO) {
            VideoSurface(playback)
        }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (state.mode != MediaMode.VIDEO) {
                Artwork(state.track.thumbnailUrl)
            }
            // Weight 1f gives the text column all width left beside the 56dp artwork; the 12dp
            // start gap exists only when artwork sits before it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (state.mode == MediaMode.VIDEO) 0.dp else 12.dp),
            ) {
                Text(
                    text = state.track.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = state.track.uploader,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // A live stream has no fixed length, so there is nothing to scrub through.
        val duration = state.durationMs
        if (duration != null) {
            // With no drag under way, the position becomes a fraction clamped to 0..1, e.g. 30_000
            // of 120_000 ms gives 0.25. A position past the end still draws a full bar.
            val shown = dragFraction.value ?: (positionMs.toFloat() / duration).coerceIn(0f, 1f)
            Slider(
                value = shown,
                onValueChange = { dragFraction.value = it },
                onValueChangeFinished = {
                    val target = (((dragFraction.value ?: 0f) * duration) / 1000).toInt()
                    dragFraction.value = null
                    scope.launch { playback.seek(target) }
                },
            )
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                // While dragging, the elapsed label follows the finger's fraction rather than the
                // player's position.
                Note(clock(dragFraction.value?.let { (it * duration).toLong() } ?: positionMs))
                Note(clock(duration))
            }
        } else {
            Note("Live — no fixed length to scrub through.")
        }

        Row(Modifier.fillMaxWidth()) {
            TransportButton("◀◀") { scope.launch { playback.previous() } }
            // Both the icon and the action read state.playing from this composition, so a tap acts
            // on the state that was last drawn.
            TransportButton(if (state.playing) "▮▮" else "▶") {
                scope.launch { if (state.playing) playback.pause() else playback.resume() }
            }
            TransportButton("▶▶") { scope.launch { playback.next() } }
            TransportButton("■") { scope.launch { playback.stop() } }
        }

        if (state.queueLength > 1) {
            // queueIndex is zero-based, so index 0 of 3 reads "Track 1 of 3."
            Note("Track ${state.queueIndex + 1} of ${state.queueLength}.")
        }

        // The most recent playback error, if any, is shown last as a warning note.
        lastError?.let { Note(it, NoteTone.WARN) }
    }
}

@Composable
private fun RowScope.TransportButton(
    label: String,
    onClick: () -> Unit,
) {
    // Weight 1f inside the row gives the four transport buttons equal widths.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
    ) { Text(label, style = MaterialTheme.typography.titleMedium) }
}

@Composable
private fun VideoSurface(playback: MediaPlayback) {
    // The factory runs once per view, creating the SurfaceView and handing it to the player.
    // onRelease hands the same view back when it leaves composition, so the player never keeps a
    // dead surface.
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp)),
        factory = { ctx ->
            SurfaceView(ctx).also { playback.attachVideoSurface(it) }
        },
        onRelease = { playback.detachVideoSurface(it) },
    )
}

@Composable
private fun Artwork(url: String?) {
    // Keyed on url, so a new url starts again from null and shows the placeholder box until its
    // image arrives.
    val bitmap = remember(url) { mutableStateOf<Bitmap?>(null) }
    // A change of url cancels the running load and starts one for the new url. A null url or a
    // null result leaves the placeholder in place.
    LaunchedEffect(url) {
        if (url != null) bitmap.value = ArtworkLoader.load(url)
    }
    val shape = RoundedCornerShape(8.dp)
    val loaded = bitmap.value
    if (loaded == null) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
    } else {
        Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(56.dp).clip(shape),
        )
    }
}

/** mm:ss, or h:mm:ss past an hour. A negative value reads as zero. */
private fun clock(ms: Long): String {
    // Integer division truncates, so 3_725_000 ms gives 3725 s, which splits into h=1, m=2, s=5
    // and reads "1:02:05". Likewise 59_999 ms reads "0:59".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = total / 60 % 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
