/*
 * Turns a PushSnapshot into a sorted map from relative file path to Markdown text, shaped by a
 * PushSubscription's record kinds and folder layout. generate validates the snapshot and collects
 * every day that has data, up to today and not before the snapshot's start date. It writes a daily
 * file and, where there are lines, a transcript for each such day, then weekly review files. In
 * the ByCategory layout it also writes category summaries and yearly archives, and it always
 * finishes with a README. Each file goes through card, which adds a front-matter header. All day
 * bucketing and time formatting share the same zone and the OutputTime built from today.
 */
package app.garvimex.push

import app.garvimex.OutputTime
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.ReviewEntity
import app.garvimex.envsound.EnvSoundPresentation
import app.garvimex.skills.FieldType
import app.garvimex.skills.SkillCardRow
import app.garvimex.transcribe.VoiceInputMetadata

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the Markdown memory folder from a validated snapshot.
 * The update time in each file header is left as the [UPDATED] placeholder.
 */
class MemoryFolder(
    private val today: LocalDate,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Formats event ranges and single moments in the same zone that date() uses to bucket days.
     */
    private val outputTime = OutputTime(zone, today)

    fun generate(input: PushSnapshot, s: PushSubscription): Map<String, String> {
        val data = input.validated()
        val out = sortedMapOf<String, String>()
        // Keeps all events when Timeline is subscribed, only starred ones when just Starred is,
        // and none otherwise; items, cards, reviews and lines are not filtered by subscription
        // here.
        val events = data.events.filter { RecordKind.Timeline in s.records || (RecordKind.Starred in s.records && it.starred) }
        // An item adds up to three days (created, done, due); the filter drops future days, so a
        // due date tomorrow creates no daily file yet, and days before startDate when it is set;
        // the sorted set removes duplicates and orders the loop.
        val days = (events.map { date(it.startAt) } +
            data.items.flatMap { listOfNotNull(date(it.createdAt), it.doneAt?.let(::date), it.dueAt?.let(::date)) } +
            data.cards.map { LocalDate.ofEpochDay(it.date) } +
            data.reviews.filter { it.type == "daily" }.map { LocalDate.parse(it.startDate) } +
            data.lines.map { date(it.startAt) })
            .filter { it <= today && (data.startDate == null || it >= data.startDate) }
            .toSortedSet()

        days.forEach { day ->
            val dayEvents = events.filter { date(it.startAt) == day }
            val dayLines = data.lines.filter { date(it.startAt) == day }
            val reviews = data.reviews.filter { it.type == "daily" && it.startDate == day.toString() }
            val cards = data.cards.filter { LocalDate.ofEpochDay(it.date) == day }
            // The same item can appear in up to three daily files, once each for the day it was
            // created, is due and was done.
            val dayItems = data.items.filter { date(it.createdAt) == day || it.dueAt?.let(::date) == day || it.doneAt?.let(::date) == day }
            // maxByOrNull keeps the first of equal scores, so a starred event beats an important
            // one, which beats the first plain event; with no events the title falls back to the
            // first line of the first daily review brief, then a fixed default, and the count
            // suffix is added even when it is zero.
            val title = cn(day) + " · " + (dayEvents.maxByOrNull { if (it.starred) 2 else if (it.important) 1 else 0 }?.title
                ?: reviews.firstOrNull()?.brief?.lineSequence()?.firstOrNull()
                ?: "当日记录") + "等 ${dayEvents.size} 件事"
            val body = buildString {
                // These marker comments are written in every daily file, even when the day has no
                // reviews.
                appendLine("<!-- garvimex:reviews:start -->")
                reviews.forEach {
                    appendLine("## 当天回顾")
                    append(review(it))
                    appendLine()
                }
                appendLine("<!-- garvimex:reviews:end -->")
                if (dayEvents.isNotEmpty()) appendLine("## 时间线")
                dayEvents.forEach { e ->
                    appendLine("<a id=\"E${e.id}\"></a>")
                    appendLine("### E${e.id} · ${outputTime.event(e.startAt, e.endAt)} ${if (e.starred) "★ 重点 · " else ""}${e.title}${if (e.important) " · 要紧" else ""}")
                    appendLine("场景：${e.scene} · 参与人：${JSONArray(e.peopleJson).strings().joinToString("、")}")
                    appendLine(e.summary)
                    EnvSoundPresentation.line(e.id).takeIf(String::isNotBlank)?.let { appendLine(it) }
                    JSONArray(e.pointsJson).strings().forEach { appendLine("- $it") }
                    // Items tied to this event are listed under it whatever their own dates, so an
                    // item can also appear again in the day's item section below.
                    data.items.filter { it.eventId == e.id }.forEach { appendLine(item(it, data)) }
                }
                // Anchors for source events of the day's items that are not in the timeline.
                dayItems.map { it.eventId }.distinct().filterNot { id -> dayEvents.any { it.id == id } }
                    .mapNotNull { id -> data.events.firstOrNull { it.id == id && date(it.startAt) == day } }
                    .forEach { appendLine("<a id=\"E${it.id}\"></a>"); appendLine("### E${it.id} · 来源：${it.title}") }
                if (dayItems.isNotEmpty()) appendLine("## 当天待办与提取项")
                dayItems.forEach {
                    val labels = buildList {
                        if (date(it.createdAt) == day) add("新提")
                        if (it.dueAt?.let(::date) == day) add("到期")
                        if (it.doneAt?.let(::date) == day) add("完成")
                    }
                    // An item created and due on the same day gets both labels joined with " / ".
                    appendLine("${item(it, data)} · ${labels.joinToString(" / ")}")
                }
                // Progress lines for starred events are added only when Starred is subscribed.
                if (RecordKind.Starred in s.records) dayEvents.filter { it.starred }.forEach { appendLine(progress(it, data)) }
                appendLine("<!-- garvimex:cards:start -->")
                if (cards.isNotEmpty()) appendLine("## 技能卡片")
                cards.forEach { appendLine(skill(it)) }
                appendLine("<!-- garvimex:cards:end -->")
                // The transcript link is written under the same condition that creates the
                // transcript file below, so it never points at a missing file.
                if (dayLines.isNotEmpty()) append("\n原话：[[${transcriptPath(day)}]]\n")
            }
            // The header count adds events, items, cards and reviews; transcript lines are not
            // counted here.
            out[dailyPath(day)] = card("每日记录", day.toString(), "回顾、时间线、当天条目、技能卡片", title, dayEvents.size + dayItems.size + cards.size + reviews.size, body)
            if (dayLines.isNotEmpty()) {
                // Speaker falls back from name to tag to a fixed placeholder; lineContext is
                // handed to VoiceInputMetadata for each line.
                out[transcriptPath(day)] = card("原话", day.toString(), "按时间排列的原话", "${cn(day)} · 原话", dayLines.size, dayLines.joinToString("\n\n") {
                    "### L${it.id} · ${time(it.startAt)} · ${it.speakerName ?: it.speakerTag ?: "某人"}\n${it.text}${VoiceInputMetadata.markdown(it.voiceInputJson, s.lineContext)}"
                })
            }
        }

        // Non-daily reviews are grouped by weekPath, so reviews starting in the same
        // Monday-to-Sunday week share one file.
        data.reviews.filterNot { it.type == "daily" }.groupBy { weekPath(LocalDate.parse(it.startDate)) }.forEach { (p, group) ->
            val start = LocalDate.parse(group.first().startDate).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val end = start.plusDays(6)
            // The title uses the ISO week-based year, which can differ from the calendar year
            // around New Year, and matches the year in weekPath.
            out[p] = card("每周回顾", "$start—$end", "每周回顾", "${start.get(IsoFields.WEEK_BASED_YEAR)}年第${start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}周（${start.monthValue}月${start.dayOfMonth}日—${end.monthValue}月${end.dayOfMonth}日）", group.size, group.joinToString("\n") { review(it) })
        }

        if (s.layout == FolderLayout.ByCategory) {
            // Always lists exactly today and the 29 days before it, so the count is fixed at 30; a
            // day links to its daily file only if it is in days.
            out["recent-days-index.md"] = card("索引", "最近30天", "每天一行", "最近 30 天", 30, (0..29L).map { today.minusDays(it) }.joinToString("\n") { day ->
                val dayEvents = events.filter { date(it.startAt) == day }
                val review = data.reviews.firstOrNull { it.type == "daily" && it.startDate == day.toString() }
                val overview = review?.brief ?: dayEvents.firstOrNull()?.title ?: "暂无记录"
                "- $day · ${day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.CHINESE)} · ${dayEvents.size} 件事 · ${overview.replace("\n", " ")} · ${dayEvents.count { it.starred }} 个重点${if (day in days) " · [[${dailyPath(day)}]]" else ""}"
            })
            // Written only in the ByCategory layout when Starred is subscribed.
            if (RecordKind.Starred in s.records) out["starred-highlights.md"] = card("我的重点", "订阅范围", "标星与进展", "我的重点", events.count { it.starred }, events.filter { it.starred }.joinToString("\n") { "- E${it.id} · ${it.title} · [[${dailyPath(date(it.startAt))}#E${it.id}]]\n${progress(it, data)}" })
            if (RecordKind.Todos in s.records) out["todos-and-appointments.md"] = card("待办与约定", "进行中及最近30天完成", "状态、到期和来源", "待办与约定", data.items.count { it.category in listOf("待办", "约定", "备忘") }, data.items.filter { it.category in listOf("待办", "约定", "备忘") }.joinToString("\n") { item(it, data) })
            // Ideas and Decisions each get a file of the last year plus one archive file per older
            // calendar year.
            listOf(RecordKind.Ideas to "ideas", RecordKind.Decisions to "decisions-and-facts").filter { it.first in s.records }.forEach { (kind, name) ->
                val rows = data.items.filter { if (kind == RecordKind.Ideas) it.category == "灵感" else it.category in listOf("决定", "关键信息", "知识") }
                // An item created exactly on the cutoff day counts as recent.
                val recentCutoff = today.minusYears(1)
                val recent = rows.filter { date(it.createdAt) >= recentCutoff }
                out["$name.md"] = card(kind.title, "$recentCutoff—$today", "最近一年，旧条目见 archive", kind.title, recent.size, recent.joinToString("\n") { item(it, data) })
                rows.filter { date(it.createdAt) < recentCutoff }.groupBy { date(it.createdAt).year }.forEach { (year, oldRows) ->
                    out["archive/$year/$name.md"] = card(kind.title, "$year", "一年以前的归档", "$year 年 · ${kind.title}", oldRows.size, oldRows.joinToString("\n") { item(it, data) })
                }
            }
        }
        // The count is the number of files already in out, which leaves out the README itself; the
        // extra table rows appear only in the ByCategory layout.
        out["README.md"] = card("使用说明", "订阅范围", "文件与智能体使用方法", "记忆 · Garvimex-Memory", out.size, """
            | 文件 / 文件夹 | 内容 | 更新 |
            | --- | --- | --- |
            | daily/ | 每日回顾、时间线、条目、卡片 | 按订阅触发 |
            | weekly/ | 每周回顾 | 回顾生成后 |
            | transcripts/ | 原话（仅开启时） | 按订阅触发 |
            ${if (s.layout == FolderLayout.ByCategory) """| recent-days-index.md | 最近30天导航 | 同步时 |
            | starred-highlights.md | 重点与进展 | 同步时 |
            | todos-and-appointments.md | 待办与约定 | 同步时 |
            | ideas.md、decisions-and-facts.md | 最近一年提取项 | 同步时 |
            | archive/ | 一年以前的提取项 | 同步时 |
            | inbox/ | 预留；只建空目录，不读取 | 不处理 |
            | my-notes/ | 归用户所有 | 煜办永不读写、不删除 |""" else ""}

            ## 给智能体的用法
            ${if (s.layout == FolderLayout.ByCategory) "先读 recent-days-index.md → 某天细节读 daily/ → 核对原话读 transcripts/；重点和待办直接读汇总文件。" else "先按日期读 daily/，其中包含当天汇总；核对原话读 transcripts/；每周总结读 weekly/。"}
            my-notes/ 归用户；其余自动生成的文件请勿手动修改，改了会被覆盖。inbox/ 预留，不读取。
            缺少某类文件表示未订阅或没有内容。条目 I 编号、事件 E 编号用于引用来源。
        """.trimIndent())
        return out
    }

    /**
     * Every day comparison in this class goes through this helper, so all sections bucket by the
     * same zone.
     */
    private fun date(at: Long) = day(at, zone)
    private fun time(at: Long) = outputTime.moment(at)
    private fun cn(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", Locale.CHINESE))

    /**
     * A section line is either an object with text and eventId or a plain value whose event id
     * comes from the section's parallel eventIds array at the same index; ids that are missing or
     * not positive are passed on as null.
     */
    private fun review(r: ReviewEntity) = buildString {
        appendLine(r.brief)
        JSONArray(r.sectionsJson).objects().forEach { section ->
            appendLine("### ${section.optString("title")}")
            val lines = section.optJSONArray("lines")
            if (lines != null) for (i in 0 until lines.length()) {
                val line = lines[i]; val text = (line as? JSONObject)?.optString("text") ?: line.toString()
                append("- $text\n")
                val eventId = when {
                    line is JSONObject -> line.optLong("eventId").takeIf { it > 0 }
                    else -> section.optJSONArray("eventIds")?.optLong(i)?.takeIf { it > 0 }
                }
                EnvSoundPresentation.line(eventId).takeIf(String::isNotBlank)?.let { appendLine(it) }
            }
        }
    }

    private fun skill(row: SkillCardRow) = buildString {
        val card = row.card()
        // Shows a range when the card has an end time, otherwise a single moment.
        val range = card.endAt?.let { outputTime.event(card.at, it) } ?: time(card.at)
        appendLine("### ${card.skillName} · $range · ${card.title}")
        appendLine(card.summary)
        card.fields.forEach { field ->
            val value = card.values[field.key] ?: return@forEach
            appendLine("#### ${field.label}")
            when (field.type) {
                FieldType.Text, FieldType.Paragraph -> appendLine(value.text.orEmpty())
                FieldType.Bullets -> value.items.forEach { appendLine("- $it") }
                FieldType.Checklist -> value.items.forEachIndexed { i, text ->
                    appendLine("- [${if (value.checked.getOrNull(i) == true) "x" else " "}] $text")
                }
                FieldType.Quotes -> value.quotes.forEach { quote ->
                    appendLine("> ${time(quote.at)} · ${quote.speaker ?: "某人"}：${quote.text.replace("\n", "\n> ")}")
                }
                FieldType.Number -> appendLine("${value.number ?: ""} ${value.unit.orEmpty()}")
                FieldType.Tags -> appendLine(value.items.joinToString(" · "))
                // A missing rating is shown as 0 / 5.
                FieldType.Rating -> appendLine("${value.rating ?: 0} / 5")
            }
        }
    }

    /**
     * Source is a link to the event's daily anchor when that event is in the snapshot, otherwise
     * an origin label; an unknown origin gives an empty string after the last separator.
     */
    private fun item(i: MemoryItemEntity, data: PushSnapshot): String {
        val source = data.events.firstOrNull { i.eventId != null && it.id == i.eventId }
            ?.let { "[[${dailyPath(date(it.startAt))}#E${it.id}]]" }
            ?: when (i.origin) { "voice" -> "语音添加"; "typed" -> "手动添加"; "scan" -> "扫描添加"; else -> "" }
        val status = statusText(i.status)
        // Repeat counts default to 1, and the suffix is shown only from 2 upward.
        val repeats = data.repeats[i.id] ?: 1
        // A concrete dueAt takes precedence over the free-text dueText.
        return "- I${i.id} · ${i.category}${i.kind?.let { " / $it" }.orEmpty()} · ${i.content} · $status${if (repeats > 1) " · 说过 $repeats 次" else ""}${i.who?.let { " · $it" }.orEmpty()}${when { i.dueAt != null -> " · 到期 ${time(i.dueAt)}"; i.dueText != null -> " · ${i.dueText}"; else -> "" }} · $source"
    }

    private fun progress(e: MemoryEventEntity, data: PushSnapshot): String {
        val related = data.items.filter { it.eventId == e.id }
        // Progress needs an item done after the star time: with starredAt 1000 and doneAt 1500 it
        // is true; a null starredAt becomes Long.MAX_VALUE and a null doneAt becomes 0, so either
        // case yields false.
        val progressed = related.isNotEmpty() && related.any { (it.doneAt ?: 0L) > (e.starredAt ?: Long.MAX_VALUE) }
        val statuses = related.joinToString("；") { "I${it.id} ${it.content}（${statusText(it.status)}）" }.ifBlank { "暂无相关条目" }
        return "进展：$statuses；标星后${if (progressed) "已有完成" else "尚无完成"}。"
    }

    /**
     * Matches on toString, so both enum values and plain strings map to labels, and an unknown
     * status passes through unchanged.
     */
    private fun statusText(status: Any) = when (status.toString()) {
        "Pending" -> "待确认"
        "Accepted" -> "进行中"
        "Done" -> "已完成"
        "Ignored" -> "已忽略"
        else -> status.toString()
    }

    companion object {
        /**
         * This placeholder is written into every file header in place of the update time.
         */
        const val UPDATED = "{{RESOUND_UPDATED}}"
        /**
         * Formats in the fixed Asia/Shanghai zone regardless of the zone this class was built
         * with.
         */
        fun updatedText(at: Long) = Instant.ofEpochMilli(at).atZone(ZoneId.of("Asia/Shanghai"))
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

        /**
         * take(7) on the ISO date gives the year-month folder, and the weekday comes from an
         * English abbreviation, giving a path like daily/<year-month>/<date>-Mon_daily-record.md.
         */
        fun dailyPath(date: LocalDate) = "daily/${date.toString().take(7)}/$date-${date.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH))}_daily-record.md"
        /**
         * Derived by string replacement so it always mirrors the daily file's folder and name.
         */
        fun transcriptPath(date: LocalDate) = dailyPath(date).replace("daily/", "transcripts/").replace("_daily-record", "_transcript")
        fun weekPath(date: LocalDate): String {
            val start = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val end = start.plusDays(6)
            val fmt = DateTimeFormatter.ofPattern("MMdd", Locale.ROOT)
            // The week number is zero-padded to two digits, followed by the MMdd of that Monday
            // and Sunday.
            return "weekly/${start.get(IsoFields.WEEK_BASED_YEAR)}-W${start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR).toString().padStart(2, '0')}_${start.format(fmt)}-${end.format(fmt)}_weekly-review.md"
        }

        /**
         * Header values are escaped with JSONObject.quote so quotes or newlines cannot break the
         * front matter; title and body are not escaped, and the body is trimmed and ends with one
         * newline.
         */
        fun card(type: String, date: String, content: String, title: String, count: Int, body: String) =
            "---\n类型: ${JSONObject.quote(type)}\n日期: ${JSONObject.quote(date)}\n内容: ${JSONObject.quote(content)}\n更新: \"$UPDATED\"\n来源: 自动生成，请勿手动修改（改了会被覆盖）\n条数: $count\n---\n# $title\n\n${body.trim()}\n"
    }
}
