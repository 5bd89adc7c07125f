/*
 * Narrows a raw snapshot of events, items, skill cards, reviews and transcript lines to one
 * subscription and returns a new snapshot. select first computes a lower date bound and the set of
 * allowed event ids, then filters each list against them. JSON and dates are parsed inside
 * runCatching: parse-type failures drop the row and are noted on the current PushTrace, and other
 * exceptions propagate.
 */
package app.garvimex.push

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.ReviewEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow
import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException

/**
 * 它只做确定性筛选：边界、废弃过滤和来源集合。
 */
data class PushSnapshot(
    val events: List<MemoryEventEntity> = emptyList(),
    val items: List<MemoryItemEntity> = emptyList(),
    val cards: List<SkillCardRow> = emptyList(),
    val reviews: List<ReviewEntity> = emptyList(),
    val lines: List<TranscriptLineEntity> = emptyList(),
    val repeats: Map<Long, Int> = emptyMap(),
    val startDate: LocalDate? = null,
    val lineOrigins: Map<Long, Long?> = emptyMap(),
) {
    /**
     * 把原始快照筛到用户订阅范围。显式日期与最近天数取较晚边界。
     */
    fun select(s: PushSubscription, since: LocalDate?, today: LocalDate, zone: ZoneId): PushSnapshot {
        // 只有解析类错误才跳过当前行并记入追踪，其余异常照常抛出。
        fun skip(key: String, e: Throwable): Boolean {
            // Rethrows cancellation and every non-parse error, so runCatching cannot swallow them.
            if (e is CancellationException || (e !is JSONException && e !is IllegalArgumentException &&
                    e !is ClassCastException && e !is DateTimeException)) throw e
            // Keys accumulate, but exception keeps only the latest class name; returning false
            // makes fold drop the row.
            PushTrace.current()?.apply { skipped += key; exception = e.javaClass.simpleName }
            return false
        }
        // With rangeDays 7 the bound is today minus 6, so the window holds seven days including
        // today. A later since wins, and with neither set the bound is null.
        val start = listOfNotNull(since, s.rangeDays?.let { today.minusDays(it - 1L) }).maxOrNull()
        // These ids form eventIds, which ignores the start date, so items, cards and lines may
        // reference older events.
        val allowed = events
            .filter { !it.deleted && (!s.excludeMedia || it.scene !in setOf("\u5a92\u4f53")) }
        // Stored lineOrigins are reused when present, so re-selecting keeps card evidence for
        // lines that an earlier selection dropped.
        val evidence = lineOrigins.ifEmpty { lines.associate { it.id to it.eventId } }
        // 事件范围不受起始日期限制，只排除已删除和被排除的场景。
        val eventIds = allowed.map { it.id }.toSet()
        val safeEvents = allowed
            .filter { start == null || day(it.startAt, zone) >= start }
            .filter { event ->
                runCatching {
                    // 完整解析要点与人物 JSON；解析错误只跳过当前事件。
                    JSONArray(event.pointsJson).strings()
                    // Results are discarded; parsing only validates.
                    JSONArray(event.peopleJson).strings()
                }.fold({ true }, { skip("event:${event.id}", it) })
            }
        // 开启收藏记录时，收藏事件下的要点不按分类筛选。
        val starredEvents = safeEvents.filter { it.starred && RecordKind.Starred in s.records }
        // Items without an event are kept; merged or "Ignored" items are not.
        val scopedItems = items
            .filter { (it.eventId == null || it.eventId in eventIds) && !it.deleted && it.mergedInto == null && it.status != "Ignored" }
            .filter { start == null || day(it.createdAt, zone) >= start }
        // 已完成待办只保留最近 30 天内完成的。
        fun todoAllowed(it: MemoryItemEntity) =
            RecordKind.Todos in s.records && (it.status != "Done" ||
                it.doneAt != null && day(it.doneAt, zone) >= today.minusDays(29))
        // Items under starred events skip the category test; any unknown category counts as
        // Decisions. minusDays(29) gives a 30-day window that includes today.
        val visibleItems = scopedItems.filter {
            it.eventId in starredEvents.map { event -> event.id }.toSet() ||
                // “待办”“备忘”“约定”都归入 Todos。
                when (it.category) {
                    "灵感" -> RecordKind.Ideas in s.records
                    "待办", "备忘", "约定" -> todoAllowed(it)
                    else -> RecordKind.Decisions in s.records
                }
        }
        // The initializer reads the snapshot's own cards property, not the local val being
        // declared.
        val cards = if (!s.summaries) emptyList() else
            cards.filter { it.deletedAt == null && (start == null || day(it.at, zone) >= start) }.filter { row ->
                runCatching {
                    // Ids that are not numeric are dropped by toLongOrNull rather than failing the
                    // card.
                    val ids = JSONArray(row.evidenceJson).strings().mapNotNull { it.toLongOrNull() }
                    // 每条证据都必须能映射到原文行，且来源事件（若有）在当前事件范围内。
                    val matched = ids.all { it in evidence && (evidence[it] == null || evidence[it] in eventIds) }
                    if (matched) {
                        // Called only so that a malformed card throws here and is skipped.
                        row.card()
                    }
                    matched
                }.fold({ it }, { skip("card:${row.id}", it) })
            }
        val reviews = if (!s.summaries) emptyList() else
            reviews.filter { review ->
                runCatching {
                    // A review ending before start is dropped without parsing its other fields.
                    val inRange = start == null || !LocalDate.parse(review.endDate).isBefore(start)
                    if (inRange) {
                        LocalDate.parse(review.startDate)
                        JSONArray(review.sectionsJson).objects()
                    }
                    inRange
                }.fold({ it }, { skip("review:${review.id}", it) })
            }
        // MeOnly keeps only lines spoken by "我", and blank lines are always dropped.
        val lines = if (s.lines == LinesMode.Off) emptyList() else lines.filter { line ->
            (start == null || day(line.startAt, zone) >= start) &&
                (line.eventId == null || line.eventId in eventIds) &&
                (s.lines != LinesMode.MeOnly || line.speakerName == "我") &&
                line.text.isNotBlank()
        }
        // repeats passes through unchanged, and startDate becomes the computed bound.
        return PushSnapshot(safeEvents, visibleItems, cards, reviews, lines, repeats, start, evidence)
    }
}
