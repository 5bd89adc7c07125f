/*
 * Renders one or more days of local records into one markdown document and can export it as a
 * shareable file. cardsMarkdown formats skill cards on its own, and markdownWithContext reuses it
 * for each day. markdownWithContext walks every date from start to end on the IO dispatcher,
 * collecting the review, cards, timeline, tasks, notes and, optionally, transcript lines, and it
 * skips any day with nothing to show. exportFile calls markdown, writes the text under the cache
 * directory and returns a FileProvider URI. The cloud-sync flag is stored in shared preferences
 * and mirrored by a state flow.
 */
package app.garvimex.diary

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import app.garvimex.OutputTime
import app.garvimex.data.MemoryDao
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.envsound.EnvSoundPresentation
import app.garvimex.review.ReviewRepository
import app.garvimex.skills.FieldType
import app.garvimex.skills.SkillCard
import app.garvimex.transcribe.VoiceInputMetadata
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * No cards gives an empty string, so callers can skip the section. Otherwise cards are ordered by
 * start time, and each becomes a heading, its summary and its rendered fields, with blank lines
 * between them.
 */
fun cardsMarkdown(cards: List<SkillCard>, zone: ZoneId = ZoneId.systemDefault()): String {
    if (cards.isEmpty()) return ""
    val body = cards.sortedBy { it.at }.joinToString("\n\n") { card ->
        buildList {
            // A card with an end time shows a range through OutputTime.event; without one it shows
            // a single moment.
            val time = card.endAt?.let { OutputTime(zone).event(card.at, it) } ?: formatTime(zone, card.at)
            add("### ${card.skillName} · $time · ${card.title}")
            if (card.summary.isNotBlank()) add(card.summary)
            card.fields.forEach { field ->
                val v = card.values[field.key] ?: return@forEach
                val rendered = when (field.type) {
                    FieldType.Text, FieldType.Paragraph -> v.text.orEmpty()
                    FieldType.Bullets -> v.items.joinToString("\n") { "- $it" }
                    // A missing entry in checked counts as unchecked. With three items and a
                    // single true flag, only the first item is ticked.
                    FieldType.Checklist -> v.items.mapIndexed { index, item ->
                        "- [${if (v.checked.getOrNull(index) == true) "x" else " "}] $item"
                    }.joinToString("\n")
                    // Each quote is split into lines and every line gets its own "> " prefix, so
                    // multi-line text stays inside the blockquote.
                    FieldType.Quotes -> v.quotes.joinToString("\n") {
                        "${it.speaker} · ${formatTime(zone, it.at)}：${it.text}".lines()
                            .joinToString("\n") { line -> "> $line" }
                    }
                    // Number 3 with no unit renders as "3 " with a trailing space. A missing
                    // number renders empty, and the field is dropped.
                    FieldType.Number -> v.number?.let { "$it ${v.unit.orEmpty()}" }.orEmpty()
                    FieldType.Tags -> v.items.joinToString("、")
                    FieldType.Rating -> v.rating?.let { "$it / 5" }.orEmpty()
                }
                if (rendered.isNotBlank()) add("**${field.label}**\n$rendered")
            }
        }.joinToString("\n\n")
    }
    return "## 卡片\n$body"
}

private fun formatTime(zone: ZoneId, millis: Long) = OutputTime(zone).moment(millis)

/**
 * 把一段日期的材料 — 整理好的回顾 + 时间线 + 待办/想法 + 原话 — 拼成一篇 markdown。
 * 纯本地材料；导出走系统分享（FileProvider）。
 *
 * 多天合成一次长文导出：每天一段（`# M月d日 EEEE` 做标题），按日期升序，用空行分隔。
 */
class LocalDiaryRepository(
    private val context: Context,
    private val memory: MemoryRepository,
    private val reviews: ReviewRepository,
    private val dao: MemoryDao,
    /** 当日的复盘卡片读取入口（见 skills 模块）。 */
    private val cards: suspend (LocalDate) -> List<SkillCard> = { emptyList() },
    /**
     * 某天原话时间窗的来源；为空时用当天 0 点到次日 0 点。
     */
    private val lineWindow: ((LocalDate) -> Pair<Long, Long>)? = null,
) : DiaryRepository {
    private val prefs = context.getSharedPreferences("diary", Context.MODE_PRIVATE)
    private val mutableCloudSync = MutableStateFlow(prefs.getBoolean("cloudSync", false))
    override val cloudSync: StateFlow<Boolean> = mutableCloudSync.asStateFlow()

    // The commit is synchronous and checked, so a failed write throws before the flow changes and
    // the published value never runs ahead of storage.
    @Synchronized
    override fun setCloudSync(enabled: Boolean) {
        check(prefs.edit().putBoolean("cloudSync", enabled).commit())
        mutableCloudSync.value = enabled
    }

    // The public entry always passes lineContext = true to VoiceInputMetadata.markdown for each
    // transcript line.
    override suspend fun markdown(from: LocalDate, to: LocalDate, includeLines: Boolean): String =
        markdownWithContext(from, to, includeLines, lineContext = true)

    internal suspend fun markdownWithContext(
        from: LocalDate,
        to: LocalDate,
        includeLines: Boolean,
        lineContext: Boolean,
    ): String = withContext(Dispatchers.IO) {
        // Equal dates are allowed and produce one day, because the loop is inclusive at both ends.
        require(!to.isBefore(from)) { "结束日期不能早于开始日期" }
        val zone = ZoneId.systemDefault()
        val days = mutableListOf<String>()
        var day = from
        while (!day.isAfter(to)) {
            val sections = mutableListOf<String>()

            // 这一天的回顾：各段内容，全空时退到简评。
            val review = reviews.daily(day).first()
            // A section holding only blank lines is dropped. 一句话 prints as plain lines, and any
            // other title prints in bold followed by bullets. If the brief fallback is also blank,
            // the whole 回顾 section is left out.
            if (review != null) {
                val body = review.sections
                    .mapNotNull { s ->
                        val lines = s.lines.filter { it.isNotBlank() }
                        when {
                            lines.isEmpty() -> null
                            s.title == "一句话" -> lines.joinToString("\n")
                            else -> "**${s.title}**\n" + lines.joinToString("\n") { "- $it" }
                        }
                    }
                    .joinToString("\n")
                    .ifBlank { review.brief }
                if (body.isNotBlank()) sections += "## 回顾\n$body"
            }

            // 复盘卡片。
            val dayCards = cards(day)
            cardsMarkdown(dayCards, zone).takeIf { it.isNotBlank() }?.let { sections += it }

            // 时间线（时间升序；媒体事件只在被点过星时才收录）。
            val events = memory.events(day).first()
                .filter { it.scene != "媒体" || it.starred }
                .sortedBy { it.startAt }
            // Each event heading carries its time range, a star mark, the title and the scene. The
            // summary, the environment-sound line, nonblank points and a people/place line follow
            // when present.
            if (events.isNotEmpty()) {
                sections += "## 时间线\n" + events.joinToString("\n\n") { e ->
                    buildList {
                        add("### ${OutputTime(zone).event(e.startAt, e.endAt)} ${if (e.starred) "★ " else ""}${e.title}（${e.scene}）")
                        if (e.summary.isNotBlank()) add(e.summary)
                        EnvSoundPresentation.line(e.id).takeIf { it.isNotBlank() }?.let { add(it) }
                        addAll(e.points.filter(String::isNotBlank).map { p -> "- $p" })
                        val meta = buildList {
                            if (e.people.isNotEmpty()) add("人物：" + e.people.joinToString("、"))
                            if (!e.place.isNullOrBlank()) add("地点：${e.place}")
                        }.joinToString(" · ")
                        if (meta.isNotBlank()) add(meta)
                    }.joinToString("\n")
                }
            }

            // 这一天的待办/想法。
            val di = memory.dayItems(day).first()
            // The three task groups keep this fixed order and empty ones are omitted. If all three
            // are empty, the 待办 section is left out.
            val taskBlocks = listOf("当天提到" to di.mentioned, "当天到期" to di.due, "当天完成" to di.done)
                .filter { it.second.isNotEmpty() }
                .joinToString("\n") { (label, items) -> "**$label**\n" + items.joinToString("\n") { task(it, zone) } }
            if (taskBlocks.isNotEmpty()) sections += "## 待办\n$taskBlocks"

            // Notes appear only under these four categories, in this order. A note with any other
            // category is not exported.
            listOf("灵感", "关键信息", "决定", "知识")
                .mapNotNull { category ->
                    val items = di.notes.filter { it.category == category }
                        .takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    "## $category\n" + items.joinToString("\n") { "- ${it.content}" }
                }
                .forEach { sections += it }

            // 原话（转写行）。
            if (includeLines) {
                // Midnights are taken in the system zone, so a day with a clock change spans 23 or
                // 25 hours.
                val (start, end) = lineWindow?.invoke(day)
                    ?: (day.atStartOfDay(zone).toInstant().toEpochMilli() to day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
                val lines = dao.diaryLines(start, end)
                    .filter { it.text.isNotBlank() }
                if (lines.isNotEmpty()) {
                    // A null or blank speaker name becomes 某人.
                    sections += "## 原话\n" + lines.joinToString("\n") { l ->
                        val speaker = l.speakerName?.takeIf(String::isNotBlank) ?: "某人"
                        "**${time(l.startAt, zone)} $speaker**：${l.text}${
                            VoiceInputMetadata.markdown(l.voiceInputJson, lineContext)
                        }"
                    }
                }
            }

            // A day with no sections gets no heading at all, so a range with nothing recorded
            // yields an empty string.
            if (sections.isNotEmpty()) days += "# ${day.format(DAY)}\n\n" + sections.joinToString("\n\n")
            day = day.plusDays(1)
        }
        days.joinToString("\n\n")
    }

    override suspend fun exportFile(from: LocalDate, to: LocalDate, includeLines: Boolean): Uri =
        withContext(Dispatchers.IO) {
            // The markdown is built first, so an invalid range throws before any folder or file is
            // touched.
            val text = markdown(from, to, includeLines)
            val dir = File(context.cacheDir, "diary").apply { check(isDirectory || mkdirs()) }
            // A one-day export is named after that date, and a range after both dates joined by 至.
            // Exporting the same span again overwrites the earlier file.
            val span = if (from == to) "$from" else "$from" + "至" + "$to"
            val file = File(dir, "garvimex-diary_$span.md").apply { writeText(text, Charsets.UTF_8) }
            // getUriForFile needs a FileProvider with this authority whose paths include the cache
            // diary folder; otherwise it throws IllegalArgumentException.
            FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        }

    private fun task(item: MemoryItem, zone: ZoneId): String {
        val extra = buildList {
            (item.dueAt?.let { d -> time(d, zone) } ?: item.dueText?.takeIf(String::isNotBlank))?.let { d -> add("截止 $d") }
            item.who?.takeIf(String::isNotBlank)?.let { w -> add("对方：$w") }
        }
        // Only Done items get the x mark; every other status shows an empty box.
        val mark = if (item.status == ItemStatus.Done) "x" else " "
        return "- [$mark] ${item.content}" + (if (extra.isEmpty()) "" else "（${extra.joinToString(" · ")}）")
    }

    private fun time(at: Long, zone: ZoneId): String = OutputTime(zone).moment(at)

    companion object {
        private val DAY: DateTimeFormatter =
            DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)
    }
}
