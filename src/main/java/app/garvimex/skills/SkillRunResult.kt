package app.garvimex.skills

/**
 * A run ends in cards, a stated reason for none, or a failure.
 */
sealed interface SkillRunResult {
    data class Cards(val cards: List<SkillCard>) : SkillRunResult

    /** Model ran but the skill does not qualify. */
    data class Nothing(val reason: String) : SkillRunResult

    data class Failed(val reason: String) : SkillRunResult
}
