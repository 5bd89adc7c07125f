/*
 * Maps stored rule rows to and from RecurrenceRule and serves them through a DAO-backed
 * repository. The week and summaries flows combine the rule and exception tables and rerun the
 * expansion or digest on every emission, all on the IO dispatcher. Each write launches in the
 * given scope and calls scheduleAll only after the database change. On read, unknown type or end
 * names fall back to Daily and Never. Weekday tokens outside 1 to 7 are dropped, so an empty
 * string yields no days.
 */
package app.garvimex.recurrence

import app.garvimex.data.RecurrenceDao
import app.garvimex.data.RecurrenceExceptionRow
import app.garvimex.data.RecurrenceRuleRow
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- RecurrenceRule ↔ Entity 转换 ---

fun RecurrenceRuleRow.toModel(): RecurrenceRule = RecurrenceRule(
    id = id,
    title = title,
    note = note,
    type = RecurrenceType.entries.firstOrNull { it.name == type } ?: RecurrenceType.Daily,
    weekdays = weekdays.split(',').mapNotNull { it.toIntOrNull() }.filter { it in 1..7 }.toSet(),
    monthDay = monthDay,
    timeMinutes = timeMinutes,
    startDate = LocalDate.ofEpochDay(startEpochDay),
    end = RecurrenceEnd.entries.firstOrNull { it.name == endType } ?: RecurrenceEnd.Never,
    endDate = endEpochDay?.let { LocalDate.ofEpochDay(it) },
    maxCount = maxCount,
    enabled = enabled,
    createdAt = createdAt,
)

/**
 * Trims the title and turns a blank note into null. Weekdays are stored sorted and comma-joined,
 * so {5,1,3} becomes "1,3,5".
 */
fun RecurrenceRule.toRow(): RecurrenceRuleRow = RecurrenceRuleRow(
    id = id,
    title = title.trim(),
    note = note?.trim()?.takeIf { it.isNotEmpty() },
    type = type.name,
    weekdays = weekdays.sorted().joinToString(","),
    monthDay = monthDay,
    timeMinutes = timeMinutes,
    startEpochDay = startDate.toEpochDay(),
    endType = end.name,
    endEpochDay = endDate?.toEpochDay(),
    maxCount = maxCount,
    enabled = enabled,
    createdAt = createdAt,
)

/**
 * Write methods return before their database work runs, because that work is launched in scope.
 */
class RoomRecurrenceRepository(
    private val dao: RecurrenceDao,
    private val scope: CoroutineScope,
    private val scheduler: RecurrenceScheduler,
) : RecurrenceRepository {

    override val rules: Flow<List<RecurrenceRule>> =
        dao.rules().mapRows().flowOn(Dispatchers.IO)

    /**
     * combine re-expands whenever either table emits. If two exception rows share a rule and day,
     * toMap keeps the last one; a row whose state name is unknown is left out.
     */
    override fun week(from: LocalDate, days: Int): Flow<List<RecurrenceOccurrence>> =
        combine(dao.rules(), dao.exceptions()) { rules, exceptions ->
            RecurrenceExpansion.expand(
                rules = rules.map(RecurrenceRuleRow::toModel),
                exceptions = exceptions.mapNotNull { row -> state(row.state)?.let { (row.ruleId to row.epochDay) to it } }.toMap(),
                from = from,
                days = days,
            )
        }.flowOn(Dispatchers.IO)

    // Takes the same inputs as week but hands them to RecurrenceDigest, treating from as today.
    override fun summaries(from: LocalDate): Flow<List<RecurrenceSummary>> =
        combine(dao.rules(), dao.exceptions()) { rules, exceptions ->
            RecurrenceDigest.summarise(
                rules = rules.map(RecurrenceRuleRow::toModel),
                exceptions = exceptions.mapNotNull { row -> state(row.state)?.let { (row.ruleId to row.epochDay) to it } }.toMap(),
                today = from,
            )
        }.flowOn(Dispatchers.IO)

    // Passes today's epoch day to the DAO to prune older exception rows and returns the DAO's Int
    // result.
    override suspend fun pruneExpired(today: LocalDate): Int = withContext(Dispatchers.IO) {
        dao.pruneExceptionsBefore(today.toEpochDay())
    }

    // An id of 0 marks a new rule, which is inserted. Any other id updates the listed columns, and
    // createdAt is not among them.
    override fun save(rule: RecurrenceRule) {
        val row = rule.toRow()
        scope.launch {
            if (rule.id == 0L) dao.insert(row) else dao.update(
                row.id, row.title, row.note, row.type, row.weekdays, row.monthDay,
                row.timeMinutes, row.startEpochDay, row.endType, row.endEpochDay,
                row.maxCount, row.enabled,
            )
            // Runs after the write in the same coroutine, so scheduling follows the saved change.
            scheduler.scheduleAll()
        }
    }

    override fun setEnabled(id: Long, enabled: Boolean) {
        scope.launch {
            dao.setEnabled(id, enabled)
            scheduler.scheduleAll()
        }
    }

    override fun delete(id: Long) {
        scope.launch {
            // The rule's exception rows are cleared before the rule row itself is removed.
            dao.deleteExceptions(id)
            dao.deleteRule(id)
            scheduler.scheduleAll()
        }
    }

    // A null state clears that day's stored exception. Any other state is written by name together
    // with the current time.
    override fun setOccurrence(ruleId: Long, date: LocalDate, state: OccurrenceState?) {
        scope.launch {
            if (state == null) dao.clearException(ruleId, date.toEpochDay())
            else dao.putException(
                RecurrenceExceptionRow(
                    ruleId = ruleId,
                    epochDay = date.toEpochDay(),
                    state = state.name,
                    at = System.currentTimeMillis(),
                ),
            )
            scheduler.scheduleAll()
        }
    }

    // Calls the scheduler directly in the caller's context, without launching in scope.
    override fun scheduleReminders() = scheduler.scheduleAll()

    // Unknown stored names map to null.
    private fun state(value: String): OccurrenceState? =
        OccurrenceState.entries.firstOrNull { it.name == value }

    private fun Flow<List<RecurrenceRuleRow>>.mapRows(): Flow<List<RecurrenceRule>> =
        map { rows -> rows.map(RecurrenceRuleRow::toModel) }
}
