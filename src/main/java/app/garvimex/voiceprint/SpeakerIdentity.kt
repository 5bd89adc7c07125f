package app.garvimex.voiceprint

/**
 * The candidate with the highest mean of its top-3 template cosines wins only when it
 * clears its threshold (default 0.65) and leads the runner-up by at least 0.08. When a
 * lone candidate with id 0 is not matched, its score is still reported.
 */
object SpeakerIdentity {
    data class Candidate(
        val id: Long,
        val name: String,
        val vector: FloatArray,
        val templates: List<FloatArray> = listOf(vector),
        val threshold: Float = 0.65f,
    )

    data class Match(val personId: Long?, val name: String?, val score: Float?)

    fun match(vector: FloatArray?, candidates: List<Candidate>): Match {
        if (vector == null) return Match(null, null, null)
        /**
         * With fewer than three templates all of them are averaged; e.g. cosines 0.9 and 0.7 give
         * 0.8.
         */
        val ranked = candidates.map { candidate ->
            // Mean of the three best template scores.
            val score = candidate.templates
                .map { VoiceprintMath.cosine(vector, it) }
                .sortedDescending()
                .take(3)
                .average()
                .toFloat()
            candidate to score
        }.sortedByDescending { it.second }
        /**
         * No candidates returns an all-null Match.
         */
        val best = ranked.firstOrNull() ?: return Match(null, null, null)
        /**
         * E.g. 0.80 against 0.74 differs by 0.06, so nobody matches even above threshold.
         */
        val ambiguous = ranked.size > 1 && best.second - ranked[1].second < 0.08f
        return if (best.second < best.first.threshold || ambiguous) {
            // A rejected match carries a score only for the lone id-0 candidate.
            val visibleMe = if (candidates.size == 1 && candidates.single().id == 0L) best.second else null
            Match(null, null, visibleMe)
        } else Match(best.first.id, best.first.name, best.second)
    }
}
