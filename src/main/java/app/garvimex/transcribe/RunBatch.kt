/*
 * Transcribes one batch by starting an async job per segment, passing each one the shared mutexes,
 * flag and counter, and returns the jobs' decisions in batch order once all have finished.
 */
package app.garvimex.transcribe

import app.garvimex.data.SegmentEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Transcribe `batch` concurrently, each segment inside a fresh [SegmentTimings] context whose
 * line is recorded once the segment finishes, whether it succeeded or failed.
 */
internal suspend fun TranscribeRunner.runBatch(
  batch: List<SegmentEntity>,
  started: Long,
  configuration: String,
  heavy: Mutex,
  producedLines: Ref.BooleanRef,
  progress: Mutex,
  candidates: List<SegmentEntity>,
  done: Ref.IntRef,
): List<TranscribeRunner.RoundDecision> = coroutineScope {
  batch
    .map { candidate ->
      async {
        // A stored source name is parsed with enum valueOf, which throws on an unknown name; a
        // segment with no stored name uses defaultSource.
        val source = candidate.asrSource?.let { TranscribeSource.valueOf(it) } ?: defaultSource()
        val timings = SegmentTimings(candidate.id, source, candidate.endAt - candidate.startAt)
        withContext(timings) {
          try {
            process(
              started,
              configuration,
              heavy,
              producedLines,
              progress,
              candidates,
              done,
              candidate,
            )
          } finally {
            // Runs in finally, so the timing line is recorded even when process throws.
            recordTiming(timings.line())
          }
        }
      }
    }.awaitAll()
}
