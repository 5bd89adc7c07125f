/*
 * Sends one segment's audio to the configured provider and records the outcome. A network check
 * runs first, and failing it throws before anything is recorded. Past that point, exactly one
 * attempt row and one timing line are written on success, on an ASR error and on cancellation. For
 * remote sources, the audio quota is reserved inside the provider's callback. Success also feeds
 * the elapsed time to the chooser.
 */
package app.garvimex.redo

import android.content.Context
import app.garvimex.data.AsrAttemptEntity
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.AsrAudio
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException
import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.ConfiguredAsrProvider
import app.garvimex.transcribe.PipelineTimes
import app.garvimex.transcribe.SegmentTimings
import app.garvimex.transcribe.TranscribePolicy
import app.garvimex.transcribe.TranscribeSource
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Transcribes one segment and records the attempt. */
internal class RecognizeSegment(
    private val network: (TranscribeSource) -> Boolean,
    private val source: TranscribeSource,
    private val settings: AndroidTranscribeSettings,
    private val provider: ConfiguredAsrProvider,
    private val segment: SegmentEntity,
    private val chooser: AndroidAsrChooser,
    private val db: CaptureDatabase,
    private val timing: SegmentTimings,
    private val context: Context
) {

    /** Recognizes the segment's audio and records an attempt row whatever the outcome. */
    suspend fun recognize(): AsrResult {
        if (!network(source)) throw AsrException(AsrError.Network)
        val began = System.currentTimeMillis()
        val credential = settings.credential(source)
        var sent = 0L
        // Starts as "Failed", so any exception that skips the success block is recorded as a
        // failure.
        var outcome = "Failed"
        var error: AsrError? = null
        var log: String? = null
        try {
            // Duration is endAt minus startAt, so 1000 to 31000 gives 30000. A null
            // separateSpeakers counts as true.
            return provider.recognize(source, AsrAudio(File(segment.path), File(segment.path).extension, segment.endAt - segment.startAt, segment.separateSpeakers ?: true), credential) {
                // remote sources reserve the audio quota before it is sent
                if (source != TranscribeSource.Local) {
                    // Stays 0 for Local sources, or if the provider never calls back.
                    sent = segment.endAt - segment.startAt
                    db.transcribe().reserveAudio(LocalDate.now().toString(), sent, segment.id)
                }
            }.also {
                outcome = if (it.sentences.isEmpty()) "Empty" else "Done"
                // The log id goes through safeLogId with the credential before it is stored.
                log = TranscribePolicy.safeLogId(it.logId, credential)
                chooser.record(source, segment.endAt - segment.startAt, System.currentTimeMillis() - began)
            }
        } catch (c: CancellationException) {
            // The error is recorded as Interrupted and the cancellation is rethrown so it still
            // spreads.
            error = AsrError.Interrupted
            throw c
        } catch (e: AsrException) {
            error = e.type
            throw e
        } finally {
            // NonCancellable lets the attempt row and timing still be written after cancellation.
            withContext(NonCancellable) {
                db.transcribe().attempt(AsrAttemptEntity(
                    segmentId = segment.id,
                    at = began,
                    result = outcome,
                    errorType = error?.name,
                    elapsedMillis = System.currentTimeMillis() - began,
                    sentMillis = sent,
                    logId = log
                ))
                timing.outcome = outcome
                PipelineTimes.recordSegment(context, timing.line())
            }
        }
    }
}
