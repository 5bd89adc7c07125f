package app.garvimex.importer

/**
 * Pure decisions for an import's kind and for how selected files are grouped into recordings.
 *
 * Content rules override the remembered last kind; channel splitting and the calling speaker
 * count are fixed per kind. Batch rules never read the last kind.
 */
object ImportKindPolicy {

    /**
     * Five minutes, 300,000 ms. A gap exactly this long still joins the previous batch.
     */
    private const val MAX_GAP_MS: Long = 5 * 60 * 1000L

    fun suggest(
        name: String,
        source: String,
        dual: Boolean,
        last: ImportKind?,
    ): KindSuggestion {
        // Backslashes and case are normalized so the call folder matches whatever separator or
        // case the source uses.
        val path = source.replace('\\', '/').lowercase()
        val looksLikeCall =
            callPath in path ||
                "通话" in name ||
                phoneNumber.containsMatchIn(name)
        // Order matters: content rules win over a dual-channel file, and the remembered kind only
        // applies when neither matched.
        return when {
            looksLikeCall -> KindSuggestion(ImportKind.Call, KindReason.CallFolder)
            dual -> KindSuggestion(ImportKind.Call, KindReason.DualChannel)
            last != null -> KindSuggestion(last, KindReason.LastUsed)
            else -> KindSuggestion(ImportKind.Meeting, KindReason.Default)
        }
    }

    /** Speakers are separated unless the kind is training or the channels already split them. */
    fun separate(kind: ImportKind, byChannel: Boolean): Boolean =
        kind != ImportKind.Training && !byChannel

    /** Force 0 for training; fix 2 for a call not split by channel; null (ASR decides) otherwise. */
    fun speakers(kind: ImportKind, byChannel: Boolean): Int? = when {
        // Training forces 0 even when the channels are split.
        kind == ImportKind.Training -> 0
        kind == ImportKind.Call && !byChannel -> 2
        else -> null
    }

    /**
     * Orders files by effective start (a recorded start wins, else the end of the previous file) and
     * groups them into batches, starting a new batch at a gap strictly greater than [MAX_GAP_MS].
     * With [merge] false every file becomes its own one-file batch.
     */
    fun batch(files: List<BatchFile>, merge: Boolean): List<List<BatchFile>> {
        // Assign cursors in the caller's order (after=null), then sort by effective start.
        var after: Long? = null
        val placed = files.map { f ->
            val s = if (f.recorded || after == null) f.start else after!!
            after = s + f.duration
            f.copy(start = s)
        }.sortedBy { it.start }
        if (!merge) return placed.map { listOf(it) }

        val out = mutableListOf<MutableList<BatchFile>>()
        for (f in placed) {
            val last = out.lastOrNull()
            // The maximum end is taken over the whole batch, since an earlier long file can end
            // after a later short one.
            val lastEnd = last?.maxOf { it.start + it.duration }
            if (last == null || f.start - (lastEnd ?: f.start) > MAX_GAP_MS) {
                out.add(mutableListOf(f))
            } else {
                last.add(f)
            }
        }
        return out
    }

    data class BatchFile(
        val id: String,
        val start: Long,
        val duration: Long,
        /** True when [start] is a real wall-clock timestamp, false when it is the import cursor. */
        val recorded: Boolean,
    )

    private const val callPath = "miui/sound_recorder/call_rec"

    /** A Chinese mobile (1[3-9]…) or a landline area code preceded by 0. */
    private val phoneNumber =
        Regex("""(?<![0-9])(?:\+?86[- ]?)?1[3-9][0-9]{9}(?![0-9])|(?<![0-9])0[0-9]{2,3}[- ][0-9]{7,8}(?![0-9])""")
}
