/*
 * Converts push subscription settings between legacy topic selections, validated settings and
 * JSON, and works out when record pushes fire. migrate and topics map between topic sets and a
 * PushSubscription. tighten rejects out-of-range values and switches off anything the device
 * capabilities lack. json and read form a round trip through org.json. nextSchedule and changeAt
 * turn a trigger into an epoch-millisecond time.
 */
package app.garvimex.push

import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

/** 推送订阅配置的迁移、校验与序列化。 */
object Subscriptions {
  /** 把旧的话题勾选映射成订阅配置。 */
  fun migrate(topics: Set<PushTopic>, lines: Boolean): PushSubscription = PushSubscription(
    summaries = PushTopic.DailyReview in topics || PushTopic.SkillCard in topics,
    reminders = PushTopic.TodoReminder in topics,
    records = if (PushTopic.DailyMemory in topics) RecordKind.entries.toSet() else emptySet(),
    lines = if (PushTopic.DailyMemory in topics && lines) LinesMode.All else LinesMode.Off,
    // 订了日记的迁移成每天 22:00 的一次。
    trigger = if (PushTopic.DailyMemory in topics) RecordTrigger.Schedule(listOf(22 * 60)) else RecordTrigger.OnChange(),
  )

  /** 订阅配置实际需要的话题。 */
  fun topics(s: PushSubscription): Set<PushTopic> = buildSet {
    // Summaries cover both review and skill-card topics, mirroring how migrate folds either one
    // into summaries.
    if (s.summaries) {
      add(PushTopic.DailyReview)
      add(PushTopic.SkillCard)
    }
    if (s.reminders) add(PushTopic.TodoReminder)
    // DailyMemory is needed if any record kind or line mode is on. Since migrate only turns these
    // on from DailyMemory, that topic survives a migrate-then-topics round trip.
    if (s.records.isNotEmpty() || s.lines != LinesMode.Off) add(PushTopic.DailyMemory)
  }

  /** 校验配置；某项能力不具备则整项退回关。 */
  fun tighten(s: PushSubscription, c: PushCapabilities): PushSubscription {
    // Each require throws IllegalArgumentException with its message, so an invalid subscription
    // never reaches the copy below.
    require(s.rangeDays == null || s.rangeDays!! > 0) { "范围天数须大于 0" }
    require(s.backfillDays == null || s.backfillDays!! >= 0) { "补齐天数不能为负数" }
    // Times of day are minutes since midnight, so 1439 is 23:59.
    require(s.fullCheckAt == null || (s.fullCheckAt!! in 0..1439)) { "时刻须为 0～1439 分钟" }
    // Only Schedule and OnChange have fields to check; Manual passes as is.
    when (val t = s.trigger) {
      is RecordTrigger.OnChange -> require(t.minGapMinutes >= 5) { "最短间隔至少 5 分钟" }
      is RecordTrigger.Schedule -> require(
        t.times.isNotEmpty() && t.times.all { it in 0..1439 } &&
          (t.weekdays.isEmpty() || t.weekdays.all { it in 1..7 }),
      ) { "请填写有效的时刻和星期" }
      RecordTrigger.Manual -> Unit
    }
    // Validation is already done, so this only switches features off. For example, with
    // c.incremental false, fullCheckAt becomes null even if set.
    return s.copy(
      records = if (c.records) s.records else emptySet(),
      lines = if (c.records) s.lines else LinesMode.Off,
      incremental = c.incremental && s.incremental,
      fullCheckAt = if (c.incremental && s.incremental) s.fullCheckAt else null,
      audio = if (c.audio) s.audio else AudioPush.Off,
    )
  }

  /**
   * Null optional numbers are written as JSONObject.NULL so readNumber reads them back as null.
   * Record kinds are sorted by ordinal and schedule times are de-duplicated and sorted, which
   * makes equal settings serialize the same.
   */
  fun json(s: PushSubscription): JSONObject = JSONObject()
    .put("summaries", s.summaries)
    .put("reminders", s.reminders)
    .put("records", JSONArray(s.records.sortedBy { it.ordinal }.map { it.name }))
    .put("lines", s.lines.name)
    .put("trigger", when (val t = s.trigger) {
      is RecordTrigger.OnChange -> JSONObject().put("type", "change").put("gap", t.minGapMinutes)
      is RecordTrigger.Schedule -> JSONObject().put("type", "schedule")
        .put("times", JSONArray(t.times.distinct().sorted()))
        .put("weekdays", JSONArray(t.weekdays.sorted()))
      // read maps any trigger type other than change or schedule to Manual, so this round-trips.
      RecordTrigger.Manual -> JSONObject().put("type", "manual")
    })
    .put("incremental", s.incremental)
    .put("fullCheckAt", s.fullCheckAt ?: JSONObject.NULL)
    .put("layout", s.layout.name)
    .put("rangeDays", s.rangeDays ?: JSONObject.NULL)
    .put("excludeMedia", s.excludeMedia)
    .put("backfillDays", s.backfillDays ?: JSONObject.NULL)
    .put("lineContext", s.lineContext)
    .put("audio", s.audio.name)
    .put("audioWithText", s.audioWithText)
    .put("audioWifiOnly", s.audioWifiOnly)

  fun read(j: JSONObject): PushSubscription {
    // Missing required keys or unknown enum names throw. Only the line-context and audio fields
    // have defaults: true flags, and AudioPush.Off for an unknown name.
    val t = j.getJSONObject("trigger")
    return PushSubscription(
      summaries = j.getBoolean("summaries"),
      reminders = j.getBoolean("reminders"),
      records = j.getJSONArray("records").strings().map { RecordKind.valueOf(it) }.toSet(),
      lines = LinesMode.valueOf(j.getString("lines")),
      trigger = when (t.getString("type")) {
        "change" -> RecordTrigger.OnChange(t.getInt("gap"))
        "schedule" -> RecordTrigger.Schedule(
          t.getJSONArray("times").strings().map { it.toInt() },
          t.getJSONArray("weekdays").strings().map { it.toInt() }.toSet(),
        )
        else -> RecordTrigger.Manual
      },
      incremental = j.getBoolean("incremental"),
      fullCheckAt = j.readNumber("fullCheckAt"),
      layout = FolderLayout.valueOf(j.getString("layout")),
      rangeDays = j.readNumber("rangeDays"),
      excludeMedia = j.getBoolean("excludeMedia"),
      backfillDays = j.readNumber("backfillDays"),
      lineContext = j.optBoolean("lineContext", true),
      audio = AudioPush.entries.firstOrNull { it.name == j.optString("audio") } ?: AudioPush.Off,
      audioWithText = j.optBoolean("audioWithText", true),
      audioWifiOnly = j.optBoolean("audioWifiOnly", true),
    )
  }

  /**
   * isNull is true both for a missing key and for an explicit JSON null.
   */
  private fun JSONObject.readNumber(key: String): Int? = if (isNull(key)) null else getInt(key)

  /** 下一个 [t] 的触发瞬时；扫 8 天，含当天。 */
  fun nextSchedule(t: RecordTrigger.Schedule, after: ZonedDateTime): Long {
    // Days 0 through 7 give eight dates, so today's weekday is seen twice.
    val candidates = (0L..7L).flatMap { day ->
      val date = after.toLocalDate().plusDays(day)
      // dayOfWeek.value is ISO-numbered, with 1 for Monday and 7 for Sunday.
      if (t.weekdays.isNotEmpty() && date.dayOfWeek.value !in t.weekdays) return@flatMap emptyList()
      // A minute value like 1330 becomes 22:10 on that date.
      t.times.map { m ->
        date.atTime(m / 60, m % 60).atZone(after.zone)
      }
    }
    // Only times strictly after [after] count. Empty times leave nothing, and minOf then throws
    // NoSuchElementException. With the times and weekdays tighten accepts, day 7 or an earlier
    // matching day always supplies a candidate.
    return candidates.filter { it.isAfter(after) }.minOf { it.toInstant().toEpochMilli() }
  }

  /** [RecordTrigger.OnChange]：距上次至少隔最短间隔。 */
  fun changeAt(t: RecordTrigger, last: Long?, now: Long): Long? = when (t) {
    is RecordTrigger.OnChange -> maxOf(
      now,
      (last ?: 0L) + t.minGapMinutes * 60_000L,
    )
    // Result is never earlier than now. For example, last 1,000,000 ms, gap 5 min, now 1,200,000
    // gives 1,300,000; a null last yields now.
    RecordTrigger.Manual, is RecordTrigger.Schedule -> null
  }
}
