/*
 * Works out when a skill's next daily run is due, from its trigger and its run history, with days
 * taken in SKILL_ZONE. Runs of kind daily or after_digest both count toward the per-day cap, but
 * only daily runs decide whether a day's slot has been used.
 */
package app.garvimex.skills

import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.math.max

object SkillSchedule {
  const val AFTER = "after_digest"
  const val DAILY = "daily"
  const val MANUAL = "manual"
  const val TRIAL = "trial"

  fun date(at: Long) = Instant.ofEpochMilli(at).atZone(SKILL_ZONE).toLocalDate()
  fun automatic(r: SkillRunRow) = r.kind == "daily" || r.kind == "after_digest"
  fun autoCount(runs: List<SkillRunRow>, day: LocalDate) = runs.count { automatic(it) && date(it.at) == day }

  fun next(skill: Skill, runs: List<SkillRunRow>, now: Long, catchUp: Boolean = true): Long? {
    val d = skill.trigger as? SkillTrigger.Daily ?: return null
    if (!skill.enabled || skill.origin == SkillOrigin.Core) return null
    val today = date(now)
    // Scans today plus seven more days and returns null if every day is skipped, capped or already
    // run.
    for (n in 0L..7L) {
      val day = today.plusDays(n)
      if (d.weekdays.isNotEmpty() && day.dayOfWeek.value !in d.weekdays) continue
      // At most 6 automatic runs per day.
      if (autoCount(runs, day) >= 6) continue
      val target = day.atStartOfDay(SKILL_ZONE).plusMinutes(d.minutes.toLong()).toInstant().toEpochMilli()
      val last = runs.filter { it.kind == "daily" && it.date == day.toEpochDay() }
      if (last.isEmpty()) {
        if (target > now) return target
        if (catchUp && n == 0L) return now
        continue
      }
      // A failed, retryable run gets one retry at least 10 minutes later, on the same day.
      val attempt = last.last()
      if (!attempt.ok && attempt.retryable && last.size < 2) {
        // Example: a 08:00 slot that fails at 08:03 retries at 08:13, while a failure at 23:55
        // gives 00:05 the next day, so that day is passed over.
        val retry = max(target, attempt.at + TimeUnit.MINUTES.toMillis(10))
        if (date(retry) == day) return max(now, retry)
      }
    }
    return null
  }
}
