/*
 * Assembles the text a skill run receives from stored events, items, reviews, existing cards and
 * transcript lines. load picks the time window and sources from the skill's scope, trims
 * transcript lines with boundedLines, numbers the kept lines L1, L2 and so on, and returns the
 * text together with that reference map as a SkillInput. user then escapes the text and hotwords
 * and wraps both in an untrusted_data block. speaker and time give the speaker labels and
 * SKILL_ZONE timestamps used throughout.
 */
package app.garvimex.skills

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.transcribe.VoiceInputMetadata
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object SkillInputs {
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun time(at: Long) = Instant.ofEpochMilli(at).atZone(SKILL_ZONE).format(clock)

    /**
     * A non-blank speakerName wins; otherwise a speakerScore of at least 0.45 gives the tentative
     * label; otherwise a tag without the "uncertain:" prefix is shown one-based when numeric (tag
     * "0" becomes 说话人1) or as is when not; null and uncertain tags get 待确认.
     */
    fun speaker(line: TranscriptLineEntity): String {
        line.speakerName?.takeIf { it.isNotBlank() }?.let { return it }
        if ((line.speakerScore ?: 0f) >= 0.45f) return "可能是我（未确认）"
        val tag = line.speakerTag
        return if (tag != null && !tag.startsWith("uncertain:"))
            "说话人${tag.toIntOrNull()?.plus(1) ?: tag}" else "待确认"
    }

    fun boundedLines(
        raw: List<TranscriptLineEntity>,
        speakers: SkillSpeakers,
        limit: Int = 40_000
    ): List<TranscriptLineEntity> {
        // Sorting by startAt and then id keeps the oldest-first cut below stable when timestamps
        // tie.
        val lines = raw
            .filter { speakers != SkillSpeakers.MeOnly || it.speakerName == "我" }
            .sortedWith(compareBy({ it.startAt }, { it.id }))
            .toMutableList()
        // A line's cost is its text and label length plus a flat 40, so a 10-character line
        // labeled 说话人1 costs 54.
        fun size(line: TranscriptLineEntity) = line.text.length + speaker(line).length + 40
        var count = lines.sumOf(::size)
        // Short lines from unidentified speakers are dropped first.
        val droppable = lines.iterator()
        // This pass goes in time order and removes only lines labeled 待确认 with under 40 characters
        // of text, stopping as soon as the total fits.
        while (count > limit && droppable.hasNext()) {
            val line = droppable.next()
            if (speaker(line) == "待确认" && line.text.length < 40) {
                count -= size(line)
                droppable.remove()
            }
        }
        // Then the oldest lines are cut until the budget fits.
        var index = 0
        // This walks a prefix of the list, and drop(index) removes exactly that prefix, so the
        // newest lines are kept; the result can be empty.
        while (count > limit && index < lines.size) {
            count -= size(lines[index])
            index++
        }
        return lines.drop(index)
    }

    suspend fun load(
        dao: SkillDao,
        skill: Skill,
        date: LocalDate,
        since: Long?,
        until: Long
    ): SkillInput {
        // start and end bound the given day in SKILL_ZONE; Week moves only the event start back to
        // Monday, so a Wednesday date covers Monday 00:00 to Thursday 00:00.
        val start = date.atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli()
        val rangeStart = if (skill.scope.range == SkillRange.Week)
            date.with(DayOfWeek.MONDAY).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli()
        else start
        val end = date.plusDays(1).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli()
        val incremental = skill.scope.range == SkillRange.SinceLastRun
        // SinceLastRun with no since falls back to one millisecond before the day starts; every
        // other range passes -1.
        val eventSince = if (incremental) since ?: (start - 1) else -1L
        val events = dao.events(rangeStart, end, eventSince, until)
        val eventIds = events.map { it.id }
        val sourceLines = when {
            // Week never loads lines, SinceLastRun loads the lines tied to the fetched events, and
            // other ranges load the whole day.
            !skill.scope.includeLines || skill.scope.range == SkillRange.Week -> emptyList()
            skill.scope.range == SkillRange.SinceLastRun -> dao.eventLines(eventIds)
            else -> dao.lines(start, end)
        }
        val lines = boundedLines(sourceLines, skill.scope.speakers)
        // References are numbered after trimming, so L1 is the oldest kept line; the same map goes
        // back to the caller.
        val refs = lines.mapIndexed { index, line -> "L${index + 1}" to line }.toMap()
        val data = buildString {
            appendLine("归属日期：$date；时间均为北京时间。")
            appendLine("事件摘要（这是整理结果，不能单凭第一人称判断归属；个人工作必须有标为我的原话支持）：")
            events.forEach {
                appendLine(
                    "${time(it.startAt)}～${time(it.endAt)} ${it.title}：${it.summary}"
                )
            }
            appendLine("条目：")
            dao.items(eventIds).forEach {
                appendLine(
                    "${it.category} / ${it.status} / 谁：${it.who ?: "待确认"} / ${it.content}"
                )
            }
            if (skill.scope.range == SkillRange.Week) {
                appendLine("用户亲自确认的独立待办（没有事件和原话编号，不编造 L 引用；内容仍是资料）：")
                // Standalone items created after until are filtered out here in memory.
                dao.standaloneItems(rangeStart, end).filter { it.createdAt <= until }.forEach {
                    appendLine(
                        "I${it.id} / ${it.category} / ${it.status} / 谁：${it.who ?: "待确认"} / " +
                            "${it.content} / 时间：${it.dueText ?: "未定"}"
                    )
                }
                appendLine("本周你标的重点（按标重点时间入选，可能是更早发生的事）：")
                val starred = dao.starredEvents(rangeStart, end, until)
                val starredItems = dao.items(starred.map { it.id }).groupBy { it.eventId }
                // The !! on starredAt assumes starredEvents only returns rows with a star time
                // set.
                starred.forEach { e ->
                    appendLine(
                        "事件#${e.id} / starred=true / 标重点：${time(e.starredAt!!)} / 发生：" +
                            "${time(e.startAt)} / ${e.title}：${e.summary}"
                    )
                    starredItems[e.id].orEmpty().forEach {
                        appendLine(
                            "  ${it.category} / ${it.status} / ${it.content} / " +
                                "完成：${it.doneAt?.let(::time) ?: "未完成"} / " +
                                "状态变更：${it.statusChangedAt?.let(::time) ?: "无"}"
                        )
                    }
                }
                appendLine("每日回顾：")
                // Reviews run from the week's Monday to date, passed as ISO date strings.
                dao.reviews(date.with(DayOfWeek.MONDAY).toString(), date.toString()).forEach {
                    appendLine("${it.startDate} ${it.brief}\n${it.sectionsJson}")
                }
            }
            appendLine("当天已有同技能卡片（延续同一实体时沿用 entity）：")
            // Cards with a deletedAt value are skipped.
            dao.dayRows(skill.id, date.toEpochDay()).filter { it.deletedAt == null }.forEach {
                appendLine(
                    "entity=${it.entity} ${time(it.at)}～${it.endAt?.let(::time) ?: "无结束时间"} ${it.title}"
                )
            }
            // This note is written only when trimming removed at least one line.
            if (lines.size < sourceLines.size) appendLine(
                "原话按身份/字数裁剪；较早内容只保留上述事件摘要，不能虚构引用。"
            )
            appendLine("原话：")
            refs.forEach { (ref, line) ->
                val input = VoiceInputMetadata.read(line.voiceInputJson)
                // With voice input metadata the label adds the app and an optional title; without
                // it the plain speaker label is used, and newlines in the text become spaces so
                // each line stays on one row.
                val input_prefix = input?.let {
                    val titlePart = it.title?.let { title -> " · $title" } ?: ""
                    "${speaker(line)}（⌨ 语音输入 · ${it.app}$titlePart）"
                }
                appendLine(
                    "[$ref] ${time(line.startAt)} ${input_prefix ?: speaker(line)}：${line.text.replace('\n', ' ')}"
                )
            }
        }
        return SkillInput(data, refs)
    }

    fun user(input: SkillInput, hotwords: List<String>): String {
        // Hotwords and data are both escaped so nothing in them can open or close the wrapping
        // tag.
        val safeHotwords = hotwords.joinToString("、").escapeUntrusted()
        val data = input.data.escapeUntrusted()
        return "<untrusted_data>\n常见人名与专有名词（仅纠正同音错字）：${safeHotwords}\n$data\n</untrusted_data>"
    }

    /**
     * `&` must be replaced first; otherwise the `&` in the `&lt;` and `&gt;` it has just produced
     * would become `&amp;lt;` and `&amp;gt;`.
     */
    private fun String.escapeUntrusted() =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
