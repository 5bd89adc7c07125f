/*
 * Builds a digest with an empty list and a lambda that also yields an empty list, whatever the
 * inputs.
 */
package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.TranscriptLineEntity

private suspend fun emptyRedoDigest(
    memory: List<MemoryEventEntity>,
    transcript: List<TranscriptLineEntity>,
    text: String,
): RedoDigest = RedoDigest(emptyList()) { emptyList() }
