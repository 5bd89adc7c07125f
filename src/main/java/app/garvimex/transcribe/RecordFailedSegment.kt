package app.garvimex.transcribe

import app.garvimex.data.SegmentEntity

/**
 * Persist the failed-attempt bookkeeping for [candidate]: the outcome, the attempt count, the
 * next retry time (none when the segment is abandoned or quiet), the reason, the log id and the
 * first-failure timestamp. A segment that vanished meanwhile is left alone. The status line falls
 * back to the error's human label when the exception carries no detail.
 */
@Suppress("LongParameterList")
internal suspend fun TranscribeRunner.recordFailedSegment(
  candidate: SegmentEntity,
  started: Long,
  e: Exception,
  error: AsrError,
  outcome: String,
  abandoned: Boolean,
  quiet: Boolean,
  failedAt: Long,
  attempts: Int,
  logId: String?,
  reason: String?,
) {
  // Re-reads the row so the copy keeps current fields; null means the segment was deleted.
  dao.findSegment(candidate.id)?.let { segment ->
    segment.copy(
      attempts = attempts,
      nextRetryAt =
        if (!abandoned &&
          !quiet
        ) {
          // Attempts is clamped to at least 1, so a count of 0 is passed as 1.
          TranscribePolicy.retryAt(error, attempts.coerceAtLeast(1), failedAt)
        } else {
          // Abandoned or quiet segments get no retry time.
          null
        },
      status = outcome,
      completedAt = if (abandoned || quiet) failedAt else null,
      logId = logId,
      error = reason,
      firstFailedAt = segment.firstFailedAt ?: failedAt,
    )
  }?.let { dao.update(it) }
  val status = (e as? AsrException)?.detail ?: error.human
  updateState(started, status)
}
