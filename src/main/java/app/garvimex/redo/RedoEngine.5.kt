package app.garvimex.redo

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import app.garvimex.digest.splitForRetry
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class RedoEngine(
    internal val dao: RedoDao,
    internal val snapshots: RedoSnapshot,
    // LLM call that digests a batch of transcript lines under the given preset.
    private val digest: suspend (lines: List<TranscriptLineEntity>, presetId: String) -> RedoDigest,
) {

    /** Stores the "after" capture in the record JSON and writes it back onto the snapshot row. */
    internal suspend fun saveAfter(obj: JSONObject, activePresets: Map<String, String>, row: RedoSnapshotRow?, held: Boolean = false) {
        obj.put("after", snapshots.capture(activePresets))
        // Requires a non-null row; only json and held change.
        dao.snapshot(row!!.copy(json = obj.toString(), held = held))
    }

    /** Digests the lines; on a format error, splits them in two and digests each half on its own. */
    private suspend fun digestWithRetry(
        onProgress: () -> Unit,
        request: RedoRequest,
        lines: List<TranscriptLineEntity>
    ): List<RedoDigest> {
        // Runs before every attempt, including each half, so progress ticks per call and
        // cancellation stops the recursion.
        onProgress(); coroutineContext.ensureActive()
        try { return listOf(digest(lines, request.llmPresetId)) }
        catch (e: LlmException) {
            if (e.type != LlmError.Format) throw e
            // A null split means the lines can't be divided further, so the original format error
            // is rethrown.
            val halves = splitForRetry(lines) ?: throw e
            val lo = digestWithRetry(onProgress, request, halves.first)
            val hi = digestWithRetry(onProgress, request, halves.second)
            // Halves are digested low then high, so results keep line order.
            return lo + hi
        }
    }
}
