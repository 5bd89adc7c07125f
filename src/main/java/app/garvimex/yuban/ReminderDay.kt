package app.garvimex.yuban

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Buckets reminded tasks into today / later / expired by local day, and resolves the day
 * encoded in override keys. Date and zone are injectable so it can be tested without a device clock.
 */
object ReminderDay {

    data class Slot(
        val task: TaskItem,
        /** The effective instant (epoch ms) used for both day-bucketing and ordering. */
        val atMillis: Long,
        /** The local day this reminder lands on. */
        val day: LocalDate,
        /** Label shown for finished tasks only; null for active ones. */
        val finishedLabel: String?,
    )

    data class Split(
        val today: List<Slot> = emptyList(),
        val later: List<Slot> = emptyList(),
        val expired: List<Slot> = emptyList(),
    )

    private val ACTIVE = setOf(
        "scheduled", "running", "waiting_input", "waiting_approval", "paused",
    )

    /**
     * The same instant can fall on different days by zone: 0 ms is 1970-01-01 in UTC but
     * 1969-12-31 in America/Los_Angeles.
     */
    fun dayOf(millis: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Resolve a task to its effective [Slot], or null if it belongs to none of the three sections.
     */
    fun slotFor(task: TaskItem, zone: ZoneId = ZoneId.systemDefault()): Slot? {
        val reminder = isoMillisOrNull(task.reminderAt)
        val nextRun = isoMillisOrNull(task.nextRunAt)
        // Active tasks: placed at the reminder, falling back to the next run.
        if (task.status in ACTIVE && (reminder != null || nextRun != null)) {
            val at = reminder ?: nextRun ?: return null
            return Slot(task, at, dayOf(at, zone), null)
        }
        // Finished tasks with a reminder: placed at their last update, labelled by outcome.
        return if (task.isFinished && reminder != null) {
            // Falls back to the reminder when updatedAt is missing or unparsable.
            val at = isoMillisOrNull(task.updatedAt) ?: reminder
            // Succeeded tasks get a fixed label; other finished outcomes reuse statusLabel.
            Slot(task, at, dayOf(at, zone), if (task.status == "succeeded") "已完成" else task.statusLabel)
        } else {
            null
        }
    }

    /** Place every reminded task into today / later / expired relative to [today]. */
    fun split(
        tasks: List<TaskItem>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Split {
        val slots = tasks.mapNotNull { slotFor(it, zone) }
        // Each slot lands in exactly one list; today and later run soonest first, expired runs
        // most recent first.
        return Split(
            today = slots.filter { it.day == today }.sortedBy { it.atMillis },
            later = slots.filter { it.day.isAfter(today) }.sortedBy { it.atMillis },
            expired = slots.filter { it.day.isBefore(today) }.sortedByDescending { it.atMillis },
        )
    }

    /**
     * The instant of the first ISO-8601 timestamp found in an override key, or null when no date
     * can be recovered (e.g. a bare taskId).
     */
    fun overrideMillis(key: String): Long? {
        // Only the first timestamp in the key is used; a stamp with no zone fails both parsers,
        // giving null.
        val stamp = ISO.find(key)?.value ?: return null
        return runCatching { OffsetDateTime.parse(stamp).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(stamp).toEpochMilli() }
            .getOrNull()
    }

    /** Override keys whose recovered day is before [today]. */
    fun expiredOverrideKeys(
        keys: Collection<String>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<String> = keys.filter { key ->
        val millis = overrideMillis(key) ?: return@filter false
        // Keys with no recoverable date are kept, never treated as expired.
        dayOf(millis, zone).isBefore(today)
    }

    /** The local day an override key resolves to, if any. */
    fun overrideDay(key: String, zone: ZoneId = ZoneId.systemDefault()): LocalDate? =
        overrideMillis(key)?.let { dayOf(it, zone) }

    /**
     * Seconds, fraction and zone are optional, and the match may sit anywhere in the key.
     */
    private val ISO =
        Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}(:\d{2}(\.\d+)?)?(Z|[+-]\d{2}:?\d{2})?""")
}
