/*
 * Room row for a generated review; the unique (type, startDate) index allows one row per type and
 * start date, so a REPLACE insert overwrites it.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "reviews",
    indices = [Index(value = ["type", "startDate"], unique = true)]
)
data class ReviewEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String = "daily",
    val startDate: String,
    val endDate: String,
    val brief: String,
    val sectionsJson: String,
    val generatedAt: Long,
    val model: String
)
