package app.garvimex.digest

import android.content.SharedPreferences
import app.garvimex.data.MemoryDao
import app.garvimex.data.TranscriptLineEntity
import kotlinx.coroutines.flow.MutableStateFlow

class DigestRunner(
    private val dao: MemoryDao,
    private val embedder: TextEmbedder,
    private val settings: AndroidDigestSettings,
    private val prefs: SharedPreferences,
    // Whether voiceprint work is available. When it is not, the digest runs without
    // waiting for pending voiceprints.
    private val voiceprintReady: suspend () -> Boolean = { false },
    private val ready: (suspend () -> Boolean)? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    // Builds the LlmEngine from settings, or null when it is turned off. The default throws
    // if ever reached, so a caller that never wired the builder fails loudly.
    private val llm: ((DigestSettings) -> LlmEngine?)? = { error("engine builder not wired") },
    defaultExtraction: Boolean = false,
) {
    private val _last = MutableStateFlow(prefs.getLong("lastRunAt", 0L) to (prefs.getString("lastError", "") ?: ""))

    private fun gapMillis(): Long = settings.pauseMinutes.value.toLong() * 60_000L

    // SETTLING. A session is closed only when every part of it is ready to be read at once:
    //
    //  1. VOICEPRINTS. When voiceprints are enabled, no segment of the session may still have
    //     voiceprint work pending.
    //
    //  2. SILENCE. Unless forced, the newest line must have ended at least `gapMillis` ago.
    //
    //  3. EVERY LINE HAS ARRIVED. No unfinished segment may lie in the window around the
    //     session (padded by `gapMillis` before its start, and after its end unless forced).
    internal suspend fun closed(session: List<TranscriptLineEntity>, force: Boolean): Boolean {
        val gap = gapMillis()
        if (voiceprintReady()) {
            val segmentIds = session.map { it.segmentId }.distinct()
            if (dao.voiceprintPending(segmentIds) > 0) return false
        }
        // The session must be non-empty, because first() and maxOf throw otherwise.
        val first = session.first().startAt
        val last = session.maxOf { it.endAt }
        if (!force && now() - last < gap) return false
        // A forced close skips the trailing pad, so segments starting after the last line do not
        // block it.
        return dao.unfinishedSegments(first - gap, if (force) last else last + gap) == 0
    }

    // Hands over a settled PREFIX of a session that has been running for at least the maximum
    // wait. The cut goes after the line that ends the longest quiet gap found among lines that
    // ended before now minus `gapMillis`, and only once at least `gapMillis` of the session lies
    // before it. The prefix always starts at the beginning of the session. Returns an empty list
    // when there is no such cut yet, or when the prefix is not settled.
    //
    // The prefix must pass the same voiceprint and "every line has arrived" checks that `closed`
    // applies to a whole session.
    internal suspend fun settledPrefix(session: List<TranscriptLineEntity>): List<TranscriptLineEntity> {
        val start = session.first().startAt
        val gap = gapMillis()

        val nowMillis = now()
        // With pauseMinutes 10 and maxWaitMinutes 30, the session's first line must have started
        // at least 40 minutes ago.
        if ((nowMillis - gap) - start < settings.maxWaitMinutes.value.toLong() * 60_000L) return emptyList()
        val preWhen = (nowMillis - gap)
        // The cut goes at the end of the longest gap seen so far; a later gap of equal length wins.
        var bestGapEnd = -1
        var bestGapLen = -1L
        var runningEnd = Long.MIN_VALUE
        // Stopping one short of the last line means a cut always leaves at least one line after
        // it, so the prefix is never the whole session.
        for (i in 0 until session.size - 1) {
            // Lines can overlap, so the running end is the latest end so far rather than this
            // line's own end.
            runningEnd = maxOf(runningEnd, session[i].endAt)
            // The running end never decreases, so once it passes the cutoff no later index can
            // qualify.
            if (runningEnd > preWhen) break // not this line's to retire yet, nor any after it
            if (runningEnd - start >= gap) {
                // This can be negative when the next line starts before the running end; a later
                // non-negative gap still outranks it.
                val gapLen = session[i + 1].startAt - runningEnd
                if (gapLen >= bestGapLen) {
                    bestGapLen = gapLen
                    bestGapEnd = i
                }
            }
        }
        if (bestGapEnd < 0) return emptyList()
        val prefix = session.subList(0, bestGapEnd + 1)

        // The prefix must pass the same voiceprint and "everything has arrived" checks that
        // `closed` uses.
        if (voiceprintReady()) {
            val segmentIds = prefix.map { it.segmentId }.distinct()
            if (dao.voiceprintPending(segmentIds) > 0) return emptyList()
        }
        val prefixEnd = prefix.maxOf { it.endAt }
        // Unlike `closed`, the window stops at the prefix's end with no trailing pad, since lines
        // after the cut stay in the session.
        if (dao.unfinishedSegments(start - gap, prefixEnd) != 0) return emptyList()

        return prefix
    }

    // Counts failed attempts per session, keyed by the id of its first line.
    private fun failed(firstLineId: Long): Int {
        // The first failure returns 1.
        val count = prefs.getInt("fail-$firstLineId", 0) + 1
        prefs.edit().putInt("fail-$firstLineId", count).apply()
        return count
    }
    private fun clearFailures(firstLineId: Long) { prefs.edit().remove("fail-$firstLineId").apply() }
    private fun record(at: Long?, error: String) {
        // A null `at` keeps the stored run time but still replaces the error.
        prefs.edit().putLong("lastRunAt", at ?: prefs.getLong("lastRunAt", 0L))
            .putString("lastError", error).apply()
        _last.value = (at ?: _last.value.first) to error
    }

    companion object {
        // Split a transcript into batches that fit the model, and refuse transcripts too
        // big to digest at all. Every line lands in exactly one batch.
        internal fun batches(lines: List<TranscriptLineEntity>): List<List<TranscriptLineEntity>> {
            // A batch holds at most 600 lines and 40000 characters of budget.
            data class Draft(val lines: MutableList<TranscriptLineEntity>, var budget: Int)
            val drafts = mutableListOf<Draft>()
            for (line in lines) {
                /**
                 * Each line costs its length plus 30, so a 100-character line uses 130 of the
                 * 40000 budget.
                 */
                val cost = line.text.length + 30
                // A single line bigger than a whole batch can never be batched.
                if (cost > 40_000) throw DigestBatchLimitException()
                /**
                 * A new batch starts on the first line, at 600 lines, or when this line would push
                 * the budget past 40000.
                 */
                if (drafts.isEmpty() || drafts.last().lines.size >= 600
                    || drafts.last().budget + cost > 40_000
                ) drafts.add(Draft(mutableListOf(), 0))
                drafts.last().lines.add(line)
                drafts.last().budget += cost
            }
            return drafts.map { it.lines }
        }

        // Split a transcript into sessions: a line joins the current session when it starts no
        // more than `gapMillis` after the latest end in that session; otherwise it starts a new one.
        fun sessions(lines: List<TranscriptLineEntity>, gapMillis: Long = 600_000L): List<List<TranscriptLineEntity>> {
            val blocks = mutableListOf<MutableList<TranscriptLineEntity>>()
            for (line in lines) {
                val block = blocks.lastOrNull()
                // A start exactly `gapMillis` after the latest end still joins the block. Empty
                // input gives no sessions.
                if (block == null || line.startAt - block.maxOf { it.endAt } > gapMillis) {
                    blocks.add(mutableListOf(line))
                } else {
                    block.add(line)
                }
            }
            return blocks
        }
    }
}
