package app.garvimex.envsound

/** Sums the last [days] days of env-sound rows into the settings page's [EnvStats] line. */
object EnvSoundStatsCalculator {
    fun calculate(rows: List<EnvSoundRow>, now: Long, days: Int): EnvStats {
        // Rows that started within the last `days` × 24 hours count.
        val recent = rows.filter { it.startAt >= now - days * 86_400_000L }
        val marked = recent.filter { it.verdict == SegmentVerdict.Skipped.name || it.verdict == SegmentVerdict.Skippable.name }
        // Only segments that stayed skipped saved transcription time.
        val saved = recent.filter { it.skipped && !it.restored && !it.reportedWrong }.sumOf { (it.endAt - it.startAt).coerceAtLeast(0) }
        return EnvStats(
            days = days,
            marked = marked.size,
            restored = marked.count { it.restored },
            reportedWrong = recent.count { it.reportedWrong },
            savedMinutes = (saved / 60_000).toInt(),
        )
    }
}
