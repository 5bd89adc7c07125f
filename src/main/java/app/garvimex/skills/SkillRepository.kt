/*
 * Contract between the skills screens and whatever stores skills and runs the model. Skills,
 * statuses and cards are observed as flows, setters change per-skill settings and prompts, and
 * suspend calls run, trial or draft skills. The default generating, generated and generate give an
 * implementation without background generation an empty state and a no-op.
 */
package app.garvimex.skills

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface SkillRepository {
    val skills: StateFlow<List<Skill>>
    val status: StateFlow<Map<String, SkillStatus>>
    fun cards(date: LocalDate): Flow<List<SkillCard>>
    fun cardsOf(skillId: String): Flow<List<SkillCard>>
    fun card(id: Long): Flow<SkillCard?>
    val skillsWithCards: Flow<List<String>>

    /**
     * Each get() creates a new MutableStateFlow, so this default only ever exposes its empty
     * initial value.
     */
    val generating: StateFlow<Set<Pair<String, LocalDate>>> get() = MutableStateFlow(emptySet())
    val generated: StateFlow<Map<Pair<String, LocalDate>, SkillRunResult>> get() = MutableStateFlow(emptyMap())
    fun generate(skillId: String, date: LocalDate) {}
    fun deleteCard(id: Long)

    fun setEnabled(skillId: String, enabled: Boolean)
    fun setPreset(skillId: String, presetId: String)
    fun setPush(skillId: String, push: Boolean)
    fun setSchedule(skillId: String, minutes: Int, weekdays: Set<Int>)
    fun prompt(skillId: String): String
    fun defaultPrompt(skillId: String): String
    /**
     * Returns a Result, so a rejected prompt comes back as a failure value instead of a thrown
     * exception.
     */
    fun savePrompt(skillId: String, text: String): Result<String>
    fun resetPrompt(skillId: String)
    fun deleteMine(skillId: String)

    /** Creates a user copy of a skill. */
    fun copyAsMine(skillId: String): Result<String>

    /** Stores a user skill together with its prompt. */
    fun saveMine(skill: Skill, prompt: String): Result<String>

    /** Runs one skill for one date. */
    suspend fun runNow(skillId: String, date: LocalDate): SkillRunResult

    /** Dry run with an optional prompt override. */
    suspend fun trial(skillId: String, date: LocalDate, promptOverride: String? = null): SkillRunResult

    suspend fun draft(conversation: List<DraftTurn>): Result<DraftStep>
}
