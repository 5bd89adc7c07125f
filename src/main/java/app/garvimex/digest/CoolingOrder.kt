package app.garvimex.digest

// Orders candidates so that presets which are not cooling down come first.
internal class CoolingOrder<T>(
    private val failover: LlmFailover,
) : Comparator<LlmFailover.Candidate> {
    /**
     * false sorts before true, so non-cooling candidates come first; absent entries count as not
     * cooling.
     */
    override fun compare(
        candidate: LlmFailover.Candidate,
        other: LlmFailover.Candidate,
    ): Int =
        compareValues(
            (failover.cooling[candidate.preset.id]?.until ?: 0L) > failover.now(),
            (failover.cooling[other.preset.id]?.until ?: 0L) > failover.now(),
        )
}
