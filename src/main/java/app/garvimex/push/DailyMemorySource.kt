package app.garvimex.push

import android.content.Context

import app.garvimex.data.MemoryDao
import app.garvimex.data.ReviewDao
import app.garvimex.data.ReviewInput
import app.garvimex.diary.LocalDiaryRepository
import app.garvimex.digest.DayItems
import app.garvimex.digest.ItemOrigin
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.review.DailyReview
import app.garvimex.review.ReviewRepository
import app.garvimex.review.ReviewTime
import app.garvimex.skills.SkillCard
import app.garvimex.skills.SkillDao

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

import org.json.JSONArray
import org.json.JSONException

class DailyMemorySource(
    context: Context,
    memory: MemoryRepository,
    // Read directly by `load`; `safeReviews` wraps it for the diary render.
    internal val reviews: ReviewRepository,
    private val dao: MemoryDao,
    private val reviewDao: ReviewDao,
    private val skills: SkillDao,
) {
    /**
     * Only daily() is overridden. All other calls go straight to reviews.
     */
    private val safeReviews = object : ReviewRepository by reviews {
        override fun daily(date: LocalDate): Flow<DailyReview?> = flow {
            // A review row that won't decode yields null instead of failing the
            // render, and the skipped day is recorded on the active trace.
            val review = try {
                reviews.daily(date).first()
            } catch (cause: CancellationException) {
                // Rethrown before the general catch so that cancelling the render is never turned
                // into a null review.
                throw cause
            } catch (cause: Exception) {
                // Only decode-type failures are absorbed. Any other exception still fails the
                // flow.
                if (cause !is JSONException && cause !is IllegalArgumentException &&
                    cause !is ClassCastException && cause !is DateTimeException
                ) throw cause
                PushTrace.current()?.let {
                    // Keyed by epoch day here, while latestDate keys its review skips by entity
                    // id.
                    it.skipped += "review:${date.toEpochDay()}"
                    // Each skip overwrites this, so only the most recent cause's class name is
                    // kept.
                    it.exception = cause::class.java.simpleName
                }
                null
            }
            // The flow emits exactly one value, possibly null.
            emit(review)
        }
    }
    // Serves events and items from the review window's input (with undecodable
    // events already dropped) instead of calendar days; everything else goes to
    // `memory`.
    private val windowMemory = object : MemoryRepository by memory {
        override fun events(date: LocalDate): Flow<List<MemoryEvent>> = flow {
            val window = input(date)
            emit(window.events.map { entity ->
                MemoryEvent(
                    entity.id,
                    entity.startAt,
                    entity.endAt,
                    entity.scene,
                    entity.title,
                    entity.summary,
                    strings(entity.pointsJson),
                    strings(entity.peopleJson),
                    entity.place,
                    entity.emotion,
                    entity.intensity,
                    entity.important,
                    emptyList(),
                    entity.starred,
                    entity.starredAt,
                )
            })
        }

        override fun dayItems(date: LocalDate): Flow<DayItems> = flow {
            // Ignored items are dropped before mapping. valueOf throws on any other status name it
            // doesn't know.
            val active = input(date).items.filter { it.status != "Ignored" }.map {
                MemoryItem(
                    it.id, it.eventId, it.category, it.kind, it.content, it.dueText, it.dueAt,
                    it.who, ItemStatus.valueOf(it.status), it.lineId, it.createdAt, it.doneAt,
                    origin = ItemOrigin.entries.find { origin -> origin.name.equals(it.origin, ignoreCase = true) } ?: ItemOrigin.Digest,
                    sourceText = it.sourceText,
                )
            }
            // Anything outside these three categories lands in notes. The two middle lists are
            // always empty here.
            val actions = active.filter { it.category in setOf("待办", "约定", "备忘") }
            val notes = active.filter { it.category !in setOf("待办", "约定", "备忘") }
            emit(DayItems(actions, emptyList(), emptyList(), notes))
        }
    }
    private val diary = LocalDiaryRepository(
        context = context,
        memory = windowMemory,
        reviews = safeReviews,
        dao = dao,
        cards = ::cards,
        // Same bounds as the diary lines in `load`: 1 ms past each cutoff.
        lineWindow = { date -> window(date).let { (startMillis, endMillis) -> startMillis + 1 to endMillis + 1 } },
    )

    // Review window for `date` in epoch millis: from the previous day's reset
    // cutoff to this day's, using the cached daily reset time.
    private fun window(date: LocalDate): Pair<Long, Long> {
        val zone = ZoneId.systemDefault()
        // Read at call time, so a changed reset time applies from the next call on.
        val minutes = reviews.state.value.dailyAtMinutes
        val lo = ReviewTime.cutoff(date.minusDays(1), minutes, zone).toInstant()
        val hi = ReviewTime.cutoff(date, minutes, zone).toInstant()
        return lo.toEpochMilli() to hi.toEpochMilli()
    }

    // The window's `ReviewInput`, minus events whose stored JSON won't decode;
    // each dropped event is recorded on the active trace.
    internal suspend fun input(date: LocalDate): ReviewInput {
        val (lo, hi) = window(date)
        // Only events are filtered below. The window's items pass through unchanged.
        val window = reviewDao.input(lo, hi)
        val events = window.events.filter { event ->
            val ok = runCatching { strings(event.pointsJson); strings(event.peopleJson) }
                .onFailure {
                    // runCatching also catches CancellationException, which is not in the list
                    // below and so is rethrown; cancellation still reaches the coroutine.
                    val cause = it
                    if (cause !is JSONException && cause !is IllegalArgumentException &&
                        cause !is ClassCastException && cause !is DateTimeException
                    ) throw cause
                    PushTrace.current()?.let { trace ->
                        trace.skipped += "event:${event.id}"
                        trace.exception = cause::class.java.simpleName
                    }
                }
                .isSuccess
            ok
        }
        // copy keeps every other field of the window input as the DAO returned it.
        return window.copy(events = events)
    }

    /**
     * Cards are looked up by the day's epoch-day number.
     */
    internal suspend fun cards(date: LocalDate): List<SkillCard> = skills.cards(date.toEpochDay())
        .first()
        .mapNotNull { row ->
            // Skip a corrupt card row rather than abort the message — and say so:
            // a dropped card reads exactly like a day with none otherwise.
            runCatching { row.card() }.getOrElse {
                val cause = it
                if (cause !is JSONException && cause !is IllegalArgumentException &&
                    cause !is ClassCastException && cause !is DateTimeException
                ) throw cause
                PushTrace.current()?.let { trace ->
                    trace.skipped += "card:${row.id}"
                    trace.exception = cause::class.java.simpleName
                }
                null
            }
        }

    suspend fun load(
        date: LocalDate?,
        withLines: Boolean,
        lineContext: Boolean = true,
    ): PushMessage? {
        // An explicit date wins. With none, the newest content date is used, and null means
        // nothing to send.
        val day = date ?: latestDate(withLines) ?: return null
        val reviewInput = input(day)
        // A review row that won't decode is skipped and recorded on the trace
        // rather than aborting the message.
        val review = runCatching { reviews.daily(day).first() }.getOrElse {
            val cause = it
            if (cause !is JSONException && cause !is IllegalArgumentException &&
                cause !is ClassCastException && cause !is DateTimeException
            ) throw cause
            PushTrace.current()?.let { trace ->
                trace.skipped += "review:${day.toEpochDay()}"
                trace.exception = cause::class.java.simpleName
            }
            null
        }
        val cardList = cards(day)
        val (lo, hi) = window(day)
        // Blank transcript lines don't count as content.
        val lineRows = if (withLines) dao.diaryLines(lo + 1, hi + 1).filter { !it.text.isBlank() } else null
        // The count is taken before the empty check. A present review adds one, and lines count
        // only when withLines is set.
        PushTrace.current()?.requireContent(
            reviewInput.events.size + reviewInput.items.size + cardList.size + (if (review == null) 0 else 1) + (lineRows ?: emptyList()).size,
        )
        // Checked before rendering so that a window with no content never builds markdown. An
        // absent line list counts as empty.
        val body = if (reviewInput.events.isEmpty() && reviewInput.items.isEmpty() && cardList.isEmpty() && review == null && lineRows.isNullOrEmpty()) return null else diary.markdownWithContext(day, day, withLines, lineContext)
        // Even with content present, the rendered body can come out blank, and then no message is
        // sent.
        if (body.isBlank()) return null
        // One timestamp feeds both the doc JSON and the message so the two agree.
        val now = System.currentTimeMillis()
        val docJson = dailyMemoryJson(day, now, body, review, reviewInput, cardList, lineRows, lineContext)
        return PushMessage(
            "每日记忆文档 · $day",
            review?.pushBody(PushFormat.Text) ?: "$day 的记忆文档",
            PushTopic.DailyMemory,
            "garvimex://review?open=review&date=$day",
            now,
            memory = docJson,
        )
    }

    // Newest date with content for the daily doc: the latest diary line (counted
    // under the next day once it falls after that day's reset cutoff), the latest
    // skill card, or the latest review start date that parses.
    private suspend fun latestDate(withLines: Boolean): LocalDate? = buildList<LocalDate> {
        // Uses the same system zone as window(), so the cutoff comparison matches the window
        // bounds.
        val zone = ZoneId.systemDefault()
        dao.latestDiaryAt(withLines)?.let { millis ->
            val instant = Instant.ofEpochMilli(millis).atZone(zone)
            val date = instant.toLocalDate()
            // isAfter is strict, so a line stamped exactly at the cutoff stays on its own calendar
            // date.
            add(date.plusDays(if (instant.isAfter(ReviewTime.cutoff(date, reviews.state.value.dailyAtMinutes, zone))) 1 else 0))
        }
        skills.latestCardDate()?.let { add(LocalDate.ofEpochDay(it)) }
        // Review start dates that won't parse are skipped and recorded on the trace.
        reviewDao.recent().first().forEach { entity ->
            runCatching { LocalDate.parse(entity.startDate) }.onSuccess { add(it) }.onFailure {
                val cause = it
                if (cause !is JSONException && cause !is IllegalArgumentException &&
                    cause !is ClassCastException && cause !is DateTimeException
                ) throw cause
                PushTrace.current()?.let { trace ->
                    trace.skipped += "review:${entity.id}"
                    trace.exception = cause::class.java.simpleName
                }
            }
        }
    }.maxOrNull()

    // Parses a stored JSON string array; throws on corrupt input, which callers
    // catch so the row is skipped instead of aborting the message.
    internal fun strings(text: String) = JSONArray(text).let { arrayValue -> List(arrayValue.length()) { arrayValue.getString(it) } }
}
