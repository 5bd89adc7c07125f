package app.garvimex.yuban

import android.content.Context
import app.garvimex.recurrence.RecurrenceRepository
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps reminder storage tidy. Throughout it is best-effort: a failing prune is swallowed and
 * counted as nothing removed.
 */
object ReminderHousekeeping {

    /**
     * Renaming this preferences file would leave overrides already stored under the old name
     * unread and never pruned.
     */
    const val OVERRIDE_PREFS = "yuban_reminder_overrides"

    /**
     * Sweep expired rows and their expired override entries.
     *
     * The whole body runs on [Dispatchers.IO].
     *
     * @param recurrence may be null; override cleanup still runs, only the row prune is skipped.
     * @return how many rows + override entries were removed.
     */
    suspend fun sweep(
        context: Context,
        recurrence: RecurrenceRepository?,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Int = withContext(Dispatchers.IO) {
        var removed = 0

        // 1. Expired rows out of the repository.
        if (recurrence != null) {
            // A thrown prune counts as zero removed and does not stop the override cleanup below.
            removed += runCatching { recurrence.pruneExpired(today).toInt() }.getOrDefault(0)
        }

        // 2. Override entries that have expired.
        val prefs = context.applicationContext
            .getSharedPreferences(OVERRIDE_PREFS, Context.MODE_PRIVATE)
        val expiredKeys = ReminderDay.expiredOverrideKeys(prefs.all.keys, today, zone)
        if (expiredKeys.isNotEmpty()) {
            // One editor batches every removal into a single write; commit() blocks until written,
            // which the IO dispatcher permits.
            prefs.edit().apply { expiredKeys.forEach { remove(it) } }.commit()
            removed += expiredKeys.size
        }

        removed
    }
}
