package app.garvimex.transcribe

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The app-facing surface of transcription: reactive reads for the detail screen and an imperative
 *  run trigger. */
interface TranscriptRepository {
    /**
     * Reactive read for the detail screen: collectors receive one list holding the transcripts of
     * the segments recorded on [date], and the flow may emit again as those transcripts change.
     */
    fun day(date: LocalDate): Flow<List<SegmentTranscript>>

    /** Queue pipeline progress. */
    val queue: StateFlow<TranscribeQueueState>

    /** Run (or re-run) the transcribe queue immediately, off-schedule. */
    fun runNow()

    /** Re-run the segments whose transcription failed. */
    fun retryFailed()

    /** Dismiss failed transcripts without re-running them. No-op by default. */
    fun ignoreFailed() {}

    /** Re-run exactly the segment [segmentId]. No-op by default. */
    fun retrySegment(segmentId: Long) {}

    /** One explicitly-requested attempt on [segmentId]. No-op by default. */
    fun transcribeAnyway(segmentId: Long) {}

    /** Discard the failed segment [segmentId]. No-op by default. */
    fun deleteFailed(segmentId: Long) {}
}
