/*
 * Builds the export flow for a set of offsets. ExportSheet lets the user pick an ExportFormat,
 * asks estimateExport for an ExportEstimate whenever the offsets or format change, and runs
 * runExport on a coroutine when EXPORT is tapped. A non-null result list replaces the form with
 * ExportResult. ExportResult reports an empty list as a failure and otherwise hands the files to
 * ShareChooser, which embeds PreviewPlayer and its SeekBar when there is a single file.
 * ExportJobSheet and ExportCapsule instead observe ExportQueue.jobs and show progress for one job
 * by id, or for the first job not yet Done.
 */
package app.garvimex.ui.transcript

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.transcribe.ExportEstimate
import app.garvimex.transcribe.ExportJob
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the form state for one export: the chosen format, the last error, the produced files and
 * an in-flight flag. albumName becomes both the heading and the title passed to runExport, and a
 * null name turns into an empty string.
 */
@Composable
internal fun ExportSheet(
    offsets: List<Long>,
    albumName: String?,
    onDismiss: () -> Unit,
) {
    val c = LocalGarvimexColors.current
    val scope = rememberCoroutineScope()

    var format by remember { mutableStateOf(ExportFormat.M4B) }
    var error by remember { mutableStateOf<String?>(null) }
    // While this is null the form is shown. Once runExport succeeds, its list, even an empty one,
    // switches the sheet to ExportResult.
    var results by remember { mutableStateOf<List<File>?>(null) }
    var exporting by remember { mutableStateOf(false) }
    // produceState reruns estimateExport when offsets or format change. The estimate starts as
    // null, so the form shows the no-transcripts line until the first call returns.
    val estimate by produceState<ExportEstimate?>(null, offsets, format) {
        value = estimateExport(offsets, format)
    }
    // Only EPUB can be exported without timed transcripts. This flag drives both the warning
    // branch below and the ready check.
    val needsTimings = format != ExportFormat.EPUB
    val title = albumName.orEmpty()

    val files = results
    if (files != null) {
        ExportResult(files = files, title = title, onDismiss = onDismiss)
    } else {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text(
                title,
                color = c.ink1,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif
            )
            Label2("FORMAT")
            // Each row reports !selected on click, so tapping the current format passes false and
            // is ignored. A format can be switched but never cleared.
            ExportFormat.entries.forEach { option ->
                OptionRow(option.title, option.name, option == format) { selected ->
                    if (selected) format = option
                }
            }
            val current = estimate
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.padding(horizontal = 2.dp)) {
                // The branches are tried in order, so at most one of these lines shows: a null
                // estimate first, then a timed format with zero completed parts, then the
                // missing-track count.
                if (current == null) {
                    Text("No transcripts attached", color = c.ink3, fontSize = 12.sp)
                } else if (needsTimings && current.completed == 0) {
                    Text("No timed transcripts — transcribe one part first", color = c.accent, fontSize = 12.sp)
                } else if (current.missing.isNotEmpty()) {
                    // For example, one missing entry reads "1 TRACK MISSING TRANSCRIPTS" and three
                    // read "3 TRACKS MISSING TRANSCRIPTS".
                    val parts = if (current.missing.size == 1)
                        "TRACK MISSING TRANSCRIPTS" else "TRACKS MISSING TRANSCRIPTS"
                    Text(
                        "${current.missing.size} $parts",
                        color = c.ink4,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp
                    )
                }
                // The estimate's own message is shown in addition to whichever branch above
                // matched.
                current?.message?.let { warning ->
                    Text(warning, color = c.accent, fontSize = 12.sp)
                }
            }
            error?.let { message ->
                Text(message, color = c.stateDeferred, fontSize = 12.sp)
            }
            // Exporting needs an estimate, and timed transcripts for every format but EPUB.
            val ready = current != null && (!needsTimings || current.completed > 0)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onDismiss) {
                    Text("CANCEL", color = c.ink3, fontSize = 12.sp)
                }
                // The exporting guard and the enabled flag both stop a second tap from starting a
                // parallel runExport. The job runs in the composition's coroutine scope, so it is
                // cancelled if the sheet leaves composition.
                TextButton(
                    onClick = {
                        if (exporting) return@TextButton
                        error = null
                        exporting = true
                        scope.launch {
                            // exporting is reset in also before either branch runs, so the button
                            // re-enables on both success and failure. An exception without a
                            // message falls back to "Export failed".
                            runCatching { runExport(offsets, format, title) }
                                .also { exporting = false }
                                .onSuccess { results = it }
                                .onFailure { error = it.message ?: "Export failed" }
                        }
                    },
                    enabled = ready && !exporting,
                ) {
                    Text("EXPORT", color = c.accent, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Small, widely spaced monospace caption used for the FORMAT heading.
 */
@Composable
private fun Label2(text: String) {
    val c = LocalGarvimexColors.current
    Text(
        text,
        color = c.ink3,
        fontSize = 10.sp,
        letterSpacing = 2.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
    )
}

/**
 * A full-width selectable row showing label over value. Its background switches to stateDeferred
 * when selected, and a click passes the inverted selection to onClick, leaving the caller to
 * decide whether to accept it.
 */
@Composable
fun OptionRow(label: String, value: String, selected: Boolean, onClick: (Boolean) -> Unit) {
    val c = LocalGarvimexColors.current
    Box(Modifier.fillMaxWidth().background(if (selected) c.stateDeferred else c.bgC3).clickable { onClick(!selected) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, color = if (selected) c.ink1 else c.ink2, fontSize = 12.sp)
                Text(
                    value,
                    color = c.ink3,
                    fontSize = 8.sp,
                    letterSpacing = 1.5.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            // Marker drawn only on the selected row.
            if (selected) Box(Modifier.size(1.dp).background(c.accent))
        }
    }
}

@Composable
private fun PreviewPlayer(file: File, cover: File?) {
    val c = LocalGarvimexColors.current
    val context = LocalContext.current
    // MediaPlayer.create returns null when the file cannot be opened, which disables the play
    // button and turns seeks into no-ops. A new player is created only when file changes.
    val player: MediaPlayer? = remember(file) { MediaPlayer.create(context, Uri.fromFile(file)) }
    // Releases the player when it is replaced or the preview leaves composition, so the player's
    // resources are not held.
    DisposableEffect(player) { onDispose { player?.release() } }
    var playing by remember { mutableStateOf(false) }
    var position by remember { mutableFloatStateOf(0f) }
    // Position picked on the seek bar while dragging; null when not scrubbing.
    var scrub by remember { mutableStateOf<Float?>(null) }
    // Polls while playing. The effect restarts whenever playing toggles, and the loop ends once
    // the player stops on its own, such as at the end of the file. For example, 30000 ms into a
    // 120000 ms file gives a position of 0.25, and coerceAtLeast(1) keeps a zero duration from
    // dividing by zero.
    LaunchedEffect(player, playing) {
        while (playing && player != null) {
            position = player.currentPosition.toFloat() / player.duration.coerceAtLeast(1)
            if (!player.isPlaying) playing = false
            delay(250)
        }
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(c.bgC1).border(1.dp, c.lineHi)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                TextButton(
                    onClick = {
                        player?.let { p ->
                            if (p.isPlaying) p.pause() else p.start()
                            // Read back from the player after the call, so setting it to true
                            // starts the polling effect above.
                            playing = p.isPlaying
                        }
                    },
                    enabled = player != null,
                ) {
                    Text(
                        if (playing) "PAUSE" else "PLAY",
                        color = c.accent,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Text(file.name, color = c.ink3, fontSize = 12.sp)
            }
            // While dragging, scrub overrides the polled position so the bar does not jump back
            // every 250 ms. On release the player seeks to the fraction times the duration (0.5 of
            // 120000 ms seeks to 60000 ms), and scrub is cleared.
            SeekBar(
                fraction = scrub ?: position,
                onSeek = { scrub = it },
                onDone = { f ->
                    player?.let { it.seekTo((f * it.duration).toInt()) }
                    position = f
                    scrub = null
                },
            )
        }
    }
}

/**
 * Wraps Slider on its default 0 to 1 range. During a drag it shows its own dragValue instead of
 * the caller's fraction and reports every intermediate value to onSeek; only when the drag ends
 * does it hand the final value to onDone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeekBar(fraction: Float, onSeek: (Float) -> Unit, onDone: (Float) -> Unit) {
    val c = LocalGarvimexColors.current
    var dragging by remember { mutableStateOf(false) }
    // Seeded from fraction only on first composition, then overwritten by each drag value before
    // it is read.
    var dragValue by remember { mutableFloatStateOf(fraction) }
    // The thumb animates from 10 dp to 16 dp while dragging.
    val thumbSize by animateDpAsState(if (dragging) 16.dp else 10.dp, label = "thumb")
    Slider(
        value = if (dragging) dragValue else fraction,
        onValueChange = { f ->
            dragging = true
            dragValue = f
            onSeek(f)
        },
        onValueChangeFinished = {
            dragging = false
            onDone(dragValue)
        },
        colors = SliderDefaults.colors(
            thumbColor = c.accent,
            activeTrackColor = c.accent,
            inactiveTrackColor = c.lineHi
        ),
        thumb = { Box(Modifier.size(thumbSize).background(c.accent, CircleShape)) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
    )
}

/**
 * Summary of the finished parts with share and done buttons; ExportResult supplies both callbacks.
 */
@Composable
private fun ShareChooser(
    files: List<File>,
    title: String,
    onShare: () -> Unit,
    onDone: () -> Unit = {},
) {
    val c = LocalGarvimexColors.current
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            "READY TO SHARE",
            color = c.accent,
            fontSize = 10.sp,
            letterSpacing = 2.sp,
            fontFamily = FontFamily.Monospace
        )
        Text(
            title,
            color = c.ink1,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        // Total size is the sum of File.length over all parts, which counts a file that does not
        // exist as 0 bytes.
        val bytes = files.sumOf { it.length() }
        Text("${files.size} parts · $bytes bytes", color = c.ink3, fontSize = 11.sp)
        // The inline preview appears only when exactly one part was produced.
        if (files.size == 1) PreviewPlayer(
            file = files[0],
            cover = null
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onShare) {
                Text("SHARE", color = c.accent, fontSize = 12.sp)
            }
            TextButton(onClick = onDone) {
                Text(Strings.sheetDone, color = c.ink3, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Shows the outcome of a finished export and keeps any share error in notice below the content.
 */
@Composable
fun ExportResult(files: List<File>, title: String, onDismiss: () -> Unit = {}) {
    val c = LocalGarvimexColors.current
    val context = LocalContext.current
    var notice by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxWidth()) {
        // An empty list is treated as a failure and offers only a done button that calls
        // onDismiss.
        if (files.isEmpty()) {
            Text(
                "EXPORT FAILED",
                color = c.stateDeferred,
                fontSize = 10.sp,
                letterSpacing = 2.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(16.dp)
            )
            TextButton(onClick = onDismiss) {
                Text(Strings.sheetDone, color = c.accent, fontSize = 11.sp)
            }
        } else {
            ShareChooser(
                files = files,
                title = title,
                onShare = {
                    notice = runCatching { context.startActivity(buildShareIntent(context, files)) }
                        .exceptionOrNull()?.message
                },
                onDone = onDismiss,
            )
        }
        notice?.let { message ->
            Text(message, color = c.stateDeferred, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}

/**
 * Progress view for one ExportJob: its message, plus a bar whose lambda reads job.fraction when
 * the bar draws.
 */
@Composable
fun JobBody(
    job: ExportJob,
    onClose: () -> Unit,
) {
    val c = LocalGarvimexColors.current
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(Strings.sheetAssembling, color = c.ink1)
        }
        Text(job.message, color = c.ink2, fontSize = 12.sp)
        LinearProgressIndicator(
            progress = { job.fraction },
            modifier = Modifier.fillMaxWidth(),
            trackColor = c.bgC3,
            color = c.accent
        )
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) {
            Text(Strings.sheetDone, color = c.ink3, fontSize = 12.sp)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportJobSheet(jobId: String, onDismiss: () -> Unit) {
    val c = LocalGarvimexColors.current
    // Collecting the queue's state recomposes the sheet on every job update.
    val jobs by ExportQueue.jobs.collectAsState()
    // If no job with this id is in the queue, nothing is shown and onDismiss is not called; the
    // sheet simply leaves composition.
    val job = jobs.firstOrNull { it.id == jobId } ?: return
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.bgC1) {
        JobBody(job = job, onClose = onDismiss)
    }
}

@Composable
fun ExportCapsule(height: Dp) {
    val c = LocalGarvimexColors.current
    val jobs by ExportQueue.jobs.collectAsState()
    // Shows only the first job in queue order whose status is not Done. With no such job the
    // capsule renders nothing and takes no space.
    val current = jobs.firstOrNull { it.status !is ExportStatus.Done } ?: return
    Row(
        modifier = Modifier.height(height).background(c.bgC3).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(current.message, color = c.ink2, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        LinearProgressIndicator(
            progress = { current.fraction },
            modifier = Modifier.width(48.dp),
            trackColor = c.bgC1,
            color = c.accent
        )
    }
}
