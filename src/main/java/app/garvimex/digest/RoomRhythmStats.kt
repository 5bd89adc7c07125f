package app.garvimex.digest

import app.garvimex.data.CaptureDatabase
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONArray

/**
 * 节律基线：[date] 之前 14 天里有说话的日子的日均值（说话分钟、事件、提到的人、会议），
 * 与节律卡对当天的算法一致：和媒体事件重叠的原话不算说话。有说话的日子不足 3 天时为 null。
 */
class RoomRhythmStats(private val database: CaptureDatabase) : RhythmStats {
    override fun baseline(date: LocalDate): Flow<RhythmBaseline?> = flow {
        val zone = ZoneId.systemDefault()
        val days = (1..WINDOW_DAYS).mapNotNull { back ->
            val day = date.minusDays(back.toLong())
            val snapshot = database.memory().rhythmSnapshot(
                day.atStartOfDay(zone).toInstant().toEpochMilli(),
                day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            )
            val speech = snapshot.lines
                .filter { line -> snapshot.media.none { line.startAt < it.endAt && line.endAt > it.startAt } }
                .sumOf { (it.endAt - it.startAt).coerceAtLeast(0L) }
            if (speech <= 0L) return@mapNotNull null
            val people = snapshot.events.flatMap { event ->
                val names = runCatching { JSONArray(event.peopleJson) }.getOrDefault(JSONArray())
                (0 until names.length()).map { names.optString(it) }
            }.filter { it != "我" && it.isNotBlank() }.toSet()
            listOf(((speech + 59_999L) / 60_000L).toInt(), snapshot.events.size, people.size, snapshot.events.count { it.scene == "会议" })
        }
        emit(
            if (days.size < MIN_DAYS) null
            else RhythmBaseline(
                days = days.size,
                speechMinutes = days.sumOf { it[0] } / days.size,
                events = days.sumOf { it[1] } / days.size,
                people = days.sumOf { it[2] } / days.size,
                meetings = days.sumOf { it[3] } / days.size,
            ),
        )
    }.flowOn(Dispatchers.IO)

    private companion object {
        const val WINDOW_DAYS = 14
        const val MIN_DAYS = 3
    }
}
