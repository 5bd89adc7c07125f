/*
 * Room access to recurring rules and their per-day exceptions. rules and exceptions emit a new
 * list each time their table changes, while allRules and allExceptions read once from a coroutine.
 * Both rule queries share one sort order. Exceptions are keyed by rule id and epoch day with no
 * link the entity declares, so deleteRule leaves a rule's exceptions behind unless
 * deleteExceptions is called as well.
 */
package app.garvimex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecurrenceDao {
    /**
     * enabled DESC puts true, stored as 1, before false; id breaks ties so rules with the same day
     * and time keep a fixed order.
     */
    @Query("SELECT * FROM recurrence_rules ORDER BY enabled DESC, startEpochDay, timeMinutes, id")
    fun rules(): Flow<List<RecurrenceRuleRow>>

    @Query("SELECT * FROM recurrence_rules ORDER BY enabled DESC, startEpochDay, timeMinutes, id")
    suspend fun allRules(): List<RecurrenceRuleRow>

    @Query("SELECT * FROM recurrence_rules WHERE id = :id")
    suspend fun rule(id: Long): RecurrenceRuleRow?

    @Insert
    suspend fun insert(row: RecurrenceRuleRow): Long

    /**
     * Overwrites every editable column by id, leaving id and createdAt unchanged; an id with no
     * row updates nothing.
     */
    @Query("UPDATE recurrence_rules SET title = :title, note = :note, type = :type, weekdays = :weekdays, monthDay = :monthDay, timeMinutes = :timeMinutes, startEpochDay = :startEpochDay, endType = :endType, endEpochDay = :endEpochDay, maxCount = :maxCount, enabled = :enabled WHERE id = :id")
    suspend fun update(id: Long, title: String, note: String?, type: String, weekdays: String, monthDay: Int?, timeMinutes: Int, startEpochDay: Long, endType: String, endEpochDay: Long?, maxCount: Int?, enabled: Boolean)

    @Query("UPDATE recurrence_rules SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean)

    @Query("DELETE FROM recurrence_rules WHERE id = :id")
    suspend fun deleteRule(id: Long)

    @Query("SELECT * FROM recurrence_exceptions")
    fun exceptions(): Flow<List<RecurrenceExceptionRow>>

    @Query("SELECT * FROM recurrence_exceptions")
    suspend fun allExceptions(): List<RecurrenceExceptionRow>

    /**
     * Returns null when that rule has no exception on that day.
     */
    @Query("SELECT * FROM recurrence_exceptions WHERE ruleId = :ruleId AND epochDay = :epochDay")
    suspend fun exception(ruleId: Long, epochDay: Long): RecurrenceExceptionRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putException(row: RecurrenceExceptionRow)

    @Query("DELETE FROM recurrence_exceptions WHERE ruleId = :ruleId AND epochDay = :epochDay")
    suspend fun clearException(ruleId: Long, epochDay: Long)

    @Query("DELETE FROM recurrence_exceptions WHERE ruleId = :ruleId")
    suspend fun deleteExceptions(ruleId: Long)

    /**
     * Strictly earlier days only: passing 100 removes day 99 and earlier but keeps day 100;
     * returns the number of rows removed.
     */
    @Query("DELETE FROM recurrence_exceptions WHERE epochDay < :epochDay")
    suspend fun pruneExceptionsBefore(epochDay: Long): Int
}
