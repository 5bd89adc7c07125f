/*
 * Room entity for one recurring rule. An id of 0 lets Room assign the key on insert, and monthDay,
 * endEpochDay and maxCount default to null. The indexed columns are the ones RecurrenceDao sorts
 * by.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "recurrence_rules", indices = [Index("enabled"), Index("startEpochDay"), Index("timeMinutes")])
data class RecurrenceRuleRow(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val note: String? = null,
    val type: String,
    val weekdays: String = "",
    val monthDay: Int? = null,
    val timeMinutes: Int,
    val startEpochDay: Long,
    val endType: String,
    val endEpochDay: Long? = null,
    val maxCount: Int? = null,
    val enabled: Boolean = true,
    val createdAt: Long
)
