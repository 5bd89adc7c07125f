/*
 * Redo constants and scope flags; the merge gap is 30 minutes, and Merge digests without
 * transcribing.
 */
package app.garvimex.redo

const val EXTRA_REDO_JOB = "app.garvimex.redoJob"

const val MERGE_MAX_GAP_MS = 30 * 60_000L

val RedoScope.transcribes: Boolean get() = this == RedoScope.TranscribeAndDigest || this == RedoScope.TranscribeOnly

val RedoScope.digests: Boolean get() = this == RedoScope.DigestOnly || this == RedoScope.TranscribeAndDigest || this == RedoScope.Merge
