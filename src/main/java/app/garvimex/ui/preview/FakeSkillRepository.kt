/*
 * An in-memory SkillRepository for previews: skills, generated cards and run statuses each live in
 * a MutableStateFlow, and the public flows are mapped views of them, so every update reaches
 * collectors at once. Skill changes go through edit, which leaves Core skills untouched, while
 * copyAsMine, saveMine and deleteMine work on the list directly. Custom prompts sit in a plain map
 * that is not observed, so only the promptCustomized flag on a skill shows a change. Generation
 * calls wait 1.2 s and then return fixed results.
 */
package app.garvimex.ui.preview

import app.garvimex.skills.CardQuote
import app.garvimex.skills.DraftStep
import app.garvimex.skills.DraftTurn
import app.garvimex.skills.FieldType
import app.garvimex.skills.FieldValue
import app.garvimex.skills.Skill
import app.garvimex.skills.SkillCard
import app.garvimex.skills.SkillDraft
import app.garvimex.skills.SkillField
import app.garvimex.skills.SkillOrigin
import app.garvimex.skills.SkillRange
import app.garvimex.skills.SkillRepository
import app.garvimex.skills.SkillRunResult
import app.garvimex.skills.SkillScope
import app.garvimex.skills.SkillSpeakers
import app.garvimex.skills.SkillStatus
import app.garvimex.skills.SkillTrigger

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * 预览版的假数据：五个技能，外加今天的一张会议速记卡片。
 * 编辑类是内存里的（重启丢），演示足够。生成类都 delay 一会儿。
 */
class FakeSkillRepository : SkillRepository {

    /**
     * The zone is read once at construction; at turns a local date and clock time into epoch
     * millis in that zone, so at(today, 10, 30) is 10:30 local time today.
     */
    private val zone: ZoneId = ZoneId.systemDefault()
    private fun at(date: LocalDate, h: Int, m: Int) =
        date.atTime(h, m).atZone(zone).toInstant().toEpochMilli()

    /**
     * These lists are shared by the skill definitions and the sample card, so the card's value
     * keys ("topic", "conclusion" and so on) line up with its fields.
     */
    private val meetingFields = listOf(
        SkillField("topic", "议题", FieldType.Text, "", required = true),
        SkillField("conclusion", "结论", FieldType.Paragraph, "", required = true),
        SkillField("points", "要点", FieldType.Bullets, ""),
        SkillField("actions", "行动项", FieldType.Checklist, ""),
        SkillField("people", "参与的人", FieldType.Tags, ""),
        SkillField("quotes", "关键原话", FieldType.Quotes, ""),
    )
    private val eveningFields = listOf(
        SkillField("done", "今天做了什么", FieldType.Bullets, "", required = true),
        SkillField("progress", "推进到哪", FieldType.Paragraph, ""),
        SkillField("tomorrow", "明天计划", FieldType.Checklist, ""),
        SkillField("line", "收工一句话", FieldType.Text, ""),
    )
    private val weeklyFields = listOf(
        SkillField("one_line", "这周一句话", FieldType.Text, "", required = true),
        SkillField("highlights", "本周要紧的", FieldType.Bullets, ""),
        SkillField("trends", "本周趋势", FieldType.Bullets, ""),
        SkillField("next_week", "下周留意", FieldType.Bullets, ""),
    )

    /**
     * Daily triggers count minutes since midnight, so 22 * 60 = 1320 means 22:00 and 18 * 60 means
     * 18:00. The two Core skills have no fields. The weekly skill starts disabled.
     */
    private val _skills = MutableStateFlow(listOf(
        Skill(
            id = "timeline", name = "时间线整理",
            summary = "把说过的话整理成一件件事，并提取待办、灵感等",
            icon = "timeline",
            origin = SkillOrigin.Core, version = 1, enabled = true,
            trigger = SkillTrigger.AfterDigest(0), scope = SkillScope(),
            fields = emptyList(), maxCardsPerDay = 99, push = false, presetId = null, promptCustomized = false,
        ),
        Skill(
            id = "review", name = "每日回顾",
            summary = "每晚把一天压缩成一页：要紧的、发生了什么、待办、灵感",
            icon = "review",
            origin = SkillOrigin.Core, version = 1, enabled = true,
            trigger = SkillTrigger.Daily(22 * 60),
            scope = SkillScope(), fields = emptyList(), maxCardsPerDay = 1, push = true, presetId = null, promptCustomized = false,
        ),
        Skill(
            id = "meeting", name = "会议速记",
            summary = "开完会，结论、要点、行动项已经整理好",
            icon = "meeting",
            origin = SkillOrigin.Builtin, version = 1, enabled = true,
            trigger = SkillTrigger.AfterDigest(60),
            scope = SkillScope(SkillRange.SinceLastRun),
            fields = meetingFields, maxCardsPerDay = 8, push = false, presetId = null, promptCustomized = false,
        ),
        Skill(
            id = "evening_note", name = "收工打卡",
            summary = "18:00 把今天做了什么、明天计划整理成一张卡",
            icon = "sunset",
            origin = SkillOrigin.Builtin, version = 1, enabled = true,
            trigger = SkillTrigger.Daily(18 * 60),
            scope = SkillScope(speakers = SkillSpeakers.MeOnly),
            fields = eveningFields, maxCardsPerDay = 1, push = true, presetId = null, promptCustomized = false,
        ),
        Skill(
            id = "weekly", name = "每周回顾",
            summary = "周日晚上回看这一周：要紧的、趋势、下周留意",
            icon = "calendar_week",
            origin = SkillOrigin.Builtin, version = 1, enabled = false,
            trigger = SkillTrigger.Daily(21 * 60, weekdays = setOf(7)),
            scope = SkillScope(SkillRange.Week),
            fields = weeklyFields, maxCardsPerDay = 1, push = true, presetId = null, promptCustomized = false,
        ),
    ))
    /**
     * Callers get a read-only view, and changes go through the methods below.
     */
    override val skills: StateFlow<List<Skill>> = _skills.asStateFlow()

    // —— 已生成的卡片（今天有一张会议速记） ——
    private val today = LocalDate.now()
    /**
     * today is fixed when the repository is built, so the sample card keeps that date even if the
     * repository outlives midnight. Its id is 1.
     */
    private val _cards = MutableStateFlow(listOf(
        SkillCard(
            1, "meeting", "会议速记", "meeting",
            today, at(today, 10, 30), at(today, 11, 15),
            "回响技能框架方案评审",
            "定了用统一卡片样式、支持手动生成，卡片放进记忆按天里。",
            meetingFields,
            mapOf(
                "topic" to FieldValue(text = "回响要不要借鉴百宝箱做技能"),
                "conclusion" to FieldValue(text = "做。卡片用回响统一样式，可以手动生成，不单独加选项卡，放进记忆按天和按类。"),
                "points" to FieldValue(items = listOf("技能只是说明，不含程序", "自定义分五层：开关、改要求、改卡片、复制、新建", "每个技能都能试跑预览")),
                "actions" to FieldValue(items = listOf("Claude：做技能页和卡片显示", "Codex：技能框架后端"), checked = listOf(false, false)),
                "people" to FieldValue(items = listOf("我", "Claude")),
                "quotes" to FieldValue(quotes = listOf(
                    CardQuote(null, "我", at(today, 10, 42), "我同意你的建议，按照你的最佳方案，开始干吧"),
                )),
            ),
            emptyList(),
            at(today, 11, 20),
            false,
        ),
    ))
    /**
     * Each skill id is listed once, ordered by its newest card; distinct keeps the first
     * occurrence after the descending sort. For example, cards for meeting at 11:20 and review at
     * 22:00 give ["review", "meeting"].
     */
    override val skillsWithCards: Flow<List<String>> =
        _cards.map { list -> list.sortedByDescending { it.at }.map { it.skillId }.distinct() }

    // —— 运行状态：会议跑完、收工待推、每周已停 ——
    private val _status = MutableStateFlow(mapOf(
        "meeting" to SkillStatus("meeting", false, at(today, 11, 20), "出了 1 张卡", false, null, 3200L),
        "evening_note" to SkillStatus("evening_note", false, null, null, false, at(today, 18, 0), 0L),
        "weekly" to SkillStatus("weekly", false, null, null, false, null, 0L),
    ))
    /**
     * No method here writes _status, so these three entries stay as built.
     */
    override val status: StateFlow<Map<String, SkillStatus>> = _status.asStateFlow()

    /**
     * Gives a day's cards from earliest to latest, while cardsOf lists the newest first and card
     * emits null for an unknown id.
     */
    override fun cards(date: LocalDate): Flow<List<SkillCard>> =
        _cards.map { list -> list.filter { it.date == date }.sortedBy { it.at } }
    override fun cardsOf(skillId: String): Flow<List<SkillCard>> =
        _cards.map { list -> list.filter { it.skillId == skillId }.sortedByDescending { it.at } }
    override fun card(id: Long): Flow<SkillCard?> =
        _cards.map { list -> list.find { it.id == id } }

    // 核心技能不可改
    private fun edit(id: String, f: (Skill) -> Skill) {
        // Unknown ids and Core skills are passed through unchanged with no error, so the setters
        // below quietly do nothing for "timeline" and "review".
        _skills.update { list -> list.map { if (it.id == id && it.origin != SkillOrigin.Core) f(it) else it } }
    }
    override fun setEnabled(skillId: String, enabled: Boolean) = edit(skillId) { it.copy(enabled = enabled) }
    /**
     * The trigger is always replaced by a Daily one, so calling this on "meeting" drops its
     * AfterDigest trigger.
     */
    override fun setSchedule(skillId: String, minutes: Int, weekdays: Set<Int>) =
        edit(skillId) { it.copy(trigger = SkillTrigger.Daily(minutes, weekdays)) }
    override fun setPush(skillId: String, push: Boolean) = edit(skillId) { it.copy(push = push) }
    override fun setPreset(skillId: String, presetId: String) = edit(skillId) { it.copy(presetId = presetId) }

    // —— 自定义要求（内存里的） ——
    private val prompts = mutableMapOf<String, String>()
    /**
     * Every skill id gets the same sample text.
     */
    override fun defaultPrompt(skillId: String): String =
        "（示例要求）只有多人围绕具体议题、持续约 10 分钟以上的讨论才算会议。结论先行；行动项写清谁做。"
    /**
     * A saved prompt wins, and otherwise the default applies.
     */
    override fun prompt(skillId: String): String = prompts[skillId] ?: defaultPrompt(skillId)

    /** 保存自定义要求（预览版只是放内存里） */
    override fun savePrompt(skillId: String, text: String): Result<String> {
        // Blank text is rejected before any state changes, so an earlier saved prompt survives.
        if (text.isBlank()) return Result.failure(IllegalArgumentException("要求不能为空"))
        // The text is stored for any id, but edit only sets promptCustomized on non-Core skills. A
        // Core skill can therefore return custom text from prompt() while its flag stays false.
        prompts[skillId] = text
        edit(skillId) { it.copy(promptCustomized = true) }
        return Result.success(skillId)
    }
    override fun resetPrompt(skillId: String) {
        // The stored text is removed for any id, but the flag is cleared only where edit applies.
        prompts.remove(skillId)
        edit(skillId) { it.copy(promptCustomized = false) }
    }

    override suspend fun runNow(skillId: String, date: LocalDate): SkillRunResult {
        // The id and date are ignored, and every call reports that nothing qualified.
        delay(1200)
        return SkillRunResult.Nothing("示例数据：这天没有够格的内容")
    }

    override suspend fun trial(skillId: String, date: LocalDate, promptOverride: String?): SkillRunResult {
        delay(1200)
        // The first stored card is copied with id -1, which no stored card here uses, and stamped
        // with the requested date. If that card has been deleted the result is an empty Cards
        // list.
        val cards = _cards.value.take(1).map { it.copy(id = -1, date = date) }
        return SkillRunResult.Cards(cards)
    }

    /**
     * An unknown id leaves the list as it was.
     */
    override fun deleteCard(id: Long) { _cards.update { list -> list.filterNot { it.id == id } } }

    /** 复制为新技能（我的技能，内存里的） */
    override fun copyAsMine(skillId: String): Result<String> {
        // An unknown source id fails without changing anything.
        val from = _skills.value.find { it.id == skillId }
            ?: return Result.failure(IllegalArgumentException("没有这个技能"))
        // The id is derived from the source id, e.g. "meeting" becomes "my_meeting", with a number
        // added when that id is taken. Core skills can be copied too.
        var newId = "my_$skillId"
        // Suffixes start at 2, so repeated copies of "meeting" become "my_meeting",
        // "my_meeting_2", "my_meeting_3".
        var n = 2
        while (_skills.value.any { it.id == newId }) newId = "my_${skillId}_${n++}"
        // The copy keeps the trigger, fields, card cap and enabled state. Its Mine origin lets edit
        // and deleteMine act on it.
        _skills.update { it + from.copy(id = newId, name = from.name + "（我的）", origin = SkillOrigin.Mine) }
        return Result.success(newId)
    }

    /** 保存「我的技能」的结构改动（预览版只是放内存里，重启丢） */
    override fun saveMine(skill: Skill, prompt: String): Result<String> {
        // The whole skill with a matching id is replaced and its prompt stored. An unknown id
        // changes no skill and still succeeds.
        _skills.update { list -> list.map { if (it.id == skill.id) skill else it } }
        // The prompt is kept under the skill's id even when no skill matched.
        prompts[skill.id] = prompt
        return Result.success(skill.id)
    }

    /** 一句话新建的引导：用户回满两轮就给个草稿 */
    override suspend fun draft(conversation: List<DraftTurn>): Result<DraftStep> {
        delay(1200)
        // Only user turns count and their content is ignored: with fewer than two, the same
        // question with two choices comes back.
        val userTurns = conversation.count { it.fromUser }
        return if (userTurns < 2) Result.success(DraftStep.Ask("想每天什么时候看？", listOf("每晚 21:00", "每次发生时"))) else {
            // The draft is the "evening_note" skill with a fixed id "my_draft", a new name and
            // Mine origin. first throws if no skill with that id is in the list.
            val base = _skills.value.first { it.id == "evening_note" }
            val pick = base.copy(id = "my_draft", name = "示例技能", origin = SkillOrigin.Mine)
            Result.success(DraftStep.Done(SkillDraft(pick, "（示例要求）")))
        }
    }

    override fun deleteMine(skillId: String) {
        // Only Mine skills are removed, so a Core or Builtin id leaves the list unchanged.
        _skills.update { list -> list.filterNot { it.id == skillId && it.origin == SkillOrigin.Mine } }
    }
}
