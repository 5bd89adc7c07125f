/*
 * One row per rule and epoch day, the composite key that putException's REPLACE overwrites.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "recurrence_exceptions", primaryKeys = ["ruleId", "epochDay"], indices = [Index("epochDay")])
data class RecurrenceExceptionRow(val ruleId: Long, val epochDay: Long, val state: String, val at: Long)
