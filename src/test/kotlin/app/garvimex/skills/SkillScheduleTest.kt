package app.garvimex.skills

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** When a daily skill runs next. */
class SkillScheduleTest {
    private val day = LocalDate.of(2026, 3, 4) // a Wednesday
    private fun at(date: LocalDate, minutes: Int) = date.atStartOfDay(SKILL_ZONE).plusMinutes(minutes.toLong()).toInstant().toEpochMilli()
    private fun daily(minutes: Int, weekdays: Set<Int> = emptySet(), enabled: Boolean = true) =
        Skill("s", "技能", "", "star", SkillOrigin.Builtin, 1, enabled, SkillTrigger.Daily(minutes, weekdays), SkillScope(), emptyList(), 1, false, null, false)
    private fun run(at: Long, ok: Boolean = true, retryable: Boolean = false, kind: String = SkillSchedule.DAILY) =
        SkillRunRow(skillId = "s", date = SkillSchedule.date(at).toEpochDay(), at = at, ok = ok, result = "", tokens = 0, kind = kind, retryable = retryable)

    @Test
    fun nextRunFollowsTimeWeekdaysCatchUpRetryAndTheDailyCap() {
        val nine = at(day, 9 * 60)
        assertEquals(at(day, 21 * 60), SkillSchedule.next(daily(21 * 60), emptyList(), nine))
        // A time missed today runs now; once it ran, the next is tomorrow.
        assertEquals(nine, SkillSchedule.next(daily(8 * 60), emptyList(), nine))
        assertEquals(at(day.plusDays(1), 8 * 60), SkillSchedule.next(daily(8 * 60), listOf(run(at(day, 8 * 60))), nine))
        // Sundays only.
        assertEquals(at(LocalDate.of(2026, 3, 8), 21 * 60), SkillSchedule.next(daily(21 * 60, setOf(7)), emptyList(), nine))
        // A retryable failure gets one more try ten minutes later.
        val failed = run(at(day, 8 * 60 + 5), ok = false, retryable = true)
        assertEquals(at(day, 8 * 60 + 15), SkillSchedule.next(daily(8 * 60), listOf(failed), at(day, 8 * 60 + 6)))
        // Six automatic runs fill a day.
        val busy = (1..6).map { run(at(day, it), kind = SkillSchedule.AFTER) }
        assertEquals(at(day.plusDays(1), 21 * 60), SkillSchedule.next(daily(21 * 60), busy, nine))
        assertNull(SkillSchedule.next(daily(21 * 60, enabled = false), emptyList(), nine))
    }
}
