package app.garvimex.usage

/**
 * Unit prices used only to estimate spending: yuan per million prompt / completion tokens and
 * yuan per hour of cloud transcription. A null price hides that estimate.
 */
data class UsagePrice(
    val promptPerMillion: Double?,
    val completionPerMillion: Double?,
    val asrPerHour: Double?,
)
