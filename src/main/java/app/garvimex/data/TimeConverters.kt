package app.garvimex.data

import androidx.room.TypeConverter

import java.time.Instant

/** Instants are stored as epoch milliseconds. */
class TimeConverters {
    @TypeConverter
    fun toInstant(millis: Long?): Instant? = millis?.let(Instant::ofEpochMilli)

    @TypeConverter
    fun fromInstant(instant: Instant?): Long? = instant?.toEpochMilli()
}
