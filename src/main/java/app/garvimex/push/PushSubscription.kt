package app.garvimex.push

/**
 * What a push channel publishes ([summaries], [reminders], [records], [lines], [audio])
 * and when it re-checks ([trigger]).
 */
data class PushSubscription(
    val summaries: Boolean = true,
    val reminders: Boolean = false,
    val records: Set<RecordKind> = emptySet(),
    val lines: LinesMode = LinesMode.Off,
    val trigger: RecordTrigger = RecordTrigger.OnChange(),
    val incremental: Boolean = true,
    val fullCheckAt: Int? = 1320,
    val layout: FolderLayout = FolderLayout.ByCategory,
    val rangeDays: Int? = null,
    val excludeMedia: Boolean = true,
    /** The one-time catch-up, counted back from today; null: none. */
    val backfillDays: Int? = 30,
    val lineContext: Boolean = true,
    val audio: AudioPush = AudioPush.Off,
    val audioWithText: Boolean = true,
    val audioWifiOnly: Boolean = true,
) {
    /**
     * Presets override only the fields they name; the rest keep the defaults above, so each keeps
     * a 30-day backfill and excludes media. forAgents' fullCheckAt of 1320 is the same value
     * FullArchive schedules as 22 * 60.
     */
    companion object {
        /** Summaries and reminders only; no records, no full check. */
        val phoneNotice = PushSubscription(
            summaries = true, reminders = true, records = emptySet(), incremental = false, fullCheckAt = null,
        )

        /** Every record kind, re-checked on change, arranged by category. */
        val forAgents = PushSubscription(
            summaries = true, reminders = false, records = RecordKind.entries.toSet(), lines = LinesMode.Off,
            trigger = RecordTrigger.OnChange(30),
            incremental = true, fullCheckAt = 1320, layout = FolderLayout.ByCategory,
        )

        /** Every record kind and all lines, on a daily schedule, arranged by day. */
        val fullArchive = PushSubscription(
            summaries = true, reminders = false, records = RecordKind.entries.toSet(), lines = LinesMode.All,
            trigger = RecordTrigger.Schedule(listOf(22 * 60)),
            incremental = false, fullCheckAt = null, layout = FolderLayout.ByDay,
        )
    }
}
