/*
 * A step either asks a question with answer options or carries a finished SkillDraft.
 */
package app.garvimex.skills

sealed interface DraftStep {
    data class Ask(val question: String, val options: List<String>) : DraftStep
    data class Done(val draft: SkillDraft) : DraftStep
}
