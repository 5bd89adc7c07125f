/*
 * Turns capture-database rows into per-day views and a plain-text diagnostics report. Each day
 * query first converts a LocalDate into local-time millisecond bounds, then maps or combines DAO
 * flows for that window. dayStats merges five DAO flows, so its summary re-emits whenever any of
 * them changes. exportDiagnostics runs on the IO dispatcher and writes status from several
 * collaborators and from shared preferences. It then adds a one-time snapshot of dayStats and the
 * raw DAO rows for today and the two previous days.
 */
package app.garvimex.capture

import android.content.Context
import app.garvimex.audio.OggGuard
import app.garvimex.backup.BackupDiagnostics
import app.garvimex.data.CaptureDao
import app.garvimex.getAppName
import app.garvimex.transcribe.PipelineTimes
import app.garvimex.update.UpdateDiagnostics
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Repository implementation for capture statistics.
 *
 * Provides high-level abstractions over CaptureDao to load segments,
 * watchdog events, and aggregate statistics into DayStats summaries,
 * and writes a diagnostics export file.
 */
class RoomCaptureStatsRepository(
    private val context: Context,
    private val dao: CaptureDao,
    private val transcribeDiagnostics: suspend () -> String = { "" },
) : CaptureStatsRepository {
  // Bounds use the system default zone, so a day can be 23 or 25 hours long across a DST change;
  // end is the next day's start, giving a half-open range [start, end).
  private fun bounds(date: LocalDate): Pair<Long, Long> {
    val zone = ZoneId.systemDefault()
    val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
    val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    return start to end
  }

  // Length of the intersection of start..end with the window, never negative; for example, window
  // 1000..2000 and segment 1800..2600 give 2000 - 1800 = 200, and a segment wholly outside gives
  // 0. The window end comes before the window start in the parameter list.
  private fun overlap(windowEnd: Long, windowStart: Long, start: Long, end: Long): Long =
      (minOf(windowEnd, end) - maxOf(windowStart, start)).coerceAtLeast(0)

  // Segment rows are mapped as the DAO returns them, with no clipping to the day; each path
  // becomes a File.
  override fun segments(date: LocalDate): Flow<List<SegmentInfo>> {
    val (start, end) = bounds(date)
    return dao.segments(start, end).map { rows ->
      rows.map { SegmentInfo(it.id, it.startAt, it.endAt, it.sourceId, File(it.path), it.sizeBytes) }
    }
  }

  // Rows are clipped to the local calendar day of `date`; unknown event types are skipped.
  override fun watchdogEvents(date: LocalDate): Flow<List<WatchdogEvent>> {
    val (start, end) = bounds(date)
    return dao.events(start, end).map { rows ->
      rows.filter { it.at in start until end }.mapNotNull { row ->
      WatchdogEventType.entries.firstOrNull { it.name == row.type }?.let {
        WatchdogEvent(row.at, it, row.detail, row.batteryPercent, row.charging)
      }
    }
    }
  }

  override fun dayStats(date: LocalDate): Flow<DayStats> {
    val (start, end) = bounds(date)
    return combine(
        dao.segments(start, end),
        dao.events(start, end),
        dao.heartbeats(start, end),
        dao.batteries(start, end),
        dao.appPowerSamples(start, end),
    ) { segments, events, heartbeats, batteries, appPower ->
      val dischargePairs = batteries.zipWithNext().filter { (first, second) ->
        first.charging == false && second.charging == false &&
            first.percent != null && second.percent != null &&
            second.percent <= first.percent && second.at > first.at &&
            second.at - first.at <= 20 * 60_000L
      }
      // A pair counts only when both samples are not charging, both have a percent, the percent
      // does not rise, time moves forward and the samples are at most 20 minutes apart; for
      // example, valid pairs of 10 and 15 minutes give 25/60 ≈ 0.417 hours.
      val hours = dischargePairs.sumOf { it.second.at - it.first.at } / 3_600_000.0
      // Segments are counted only if they start inside the day, but their duration is clipped by
      // overlap, so a segment crossing midnight adds time to both days and is counted once.
      val segmentCount = segments.count { it.startAt in start until end }
      val segment = segments.sumOf { overlap(end, start, it.startAt, it.endAt) }
      // Only heartbeats flagged running add time, each covering intervalStart..at clipped to the
      // day.
      val running = heartbeats.filter { it.running }.sumOf { overlap(end, start, it.intervalStart, it.at) }
      val killedRows = events.filter { it.type == "Killed" }
      val killed = killedRows.count { it.at in start until end }
      val sticky = events.count { it.type == "Recovered" && it.detail?.contains("system-sticky") == true && it.at in start until end }
      // The gap uses gapStart and gapEnd when present and otherwise falls back to the event time;
      // if both are null, the row adds zero.
      val gap = killedRows.sumOf { row -> overlap(end, start, row.gapStart ?: row.at, row.gapEnd ?: row.at) }
      val appPowerPerHour = AppPowerModel.perHour(appPower, start, end)
      // The discharge rate is percent dropped per valid hour, or null when no time qualifies; for
      // example, 3 percent over 0.5 hours gives 6.0. The byte total counts only segments that
      // start within the day.
      DayStats(
          date, segmentCount, segment,
          running, killed,
          sticky, gap,
          if (hours > 0.0) (dischargePairs.sumOf { (first, second) -> (first.percent!! - second.percent!!) }
            / hours).toFloat() else null,
          segments.filter { it.startAt in start until end }.sumOf { it.sizeBytes },
          appPowerPerHour,
      )
    }
  }

  // The current millis in the name makes each export a new file in cacheDir.
  override suspend fun exportDiagnostics(): File = withContext(Dispatchers.IO) {
    val output = File(context.cacheDir, "garvimex-diagnostics-${System.currentTimeMillis()}.txt")
    output.bufferedWriter().use { writer ->
      writer.appendLine(
          "${getAppName(context)}运行记录；最近3个自然日（本地时区）；${Instant.now()}",
      )
      writer.appendLine(transcribeDiagnostics())
      writer.appendLine(OggGuard.describe())
      writer.appendLine(PipelineTimes.dump(context))
      writer.appendLine(UpdateDiagnostics.dump(context))
      writer.appendLine("本机备份诊断（最近 50 行）")
      writer.appendLine(BackupDiagnostics.dump(context))
      writer.appendLine(VoiceInputTrace.dump())
      // The failure line is written only when the key exists, so the 0 default is never printed.
      val sync = context.getSharedPreferences("diary-sync", Context.MODE_PRIVATE)
      if (sync.contains("lastFailureAt")) {
        writer.appendLine(
            "最近一次日记上传失败：${sync.getLong("lastFailureAt", 0L)} ${sync.getString("lastFailure", "")}",
        )
      }
      val preferences = context.getSharedPreferences("capture", Context.MODE_PRIVATE)
      val heartbeat = preferences.getLong("heartbeat", 0L)
      val now = System.currentTimeMillis()
      val enabled = preferences.getBoolean("enabled", false)
      val unclean = preferences.getBoolean("unclean", false)
      writer.appendLine(
          "enabled=$enabled unclean=$unclean lastHeartbeat=$heartbeat pausedUntil=${preferences.getLong("pausedUntil", 0L)}",
      )
      // If no heartbeat was stored, the default 0 makes the reported gap run from the epoch to
      // now.
      if (preferences.getBoolean("enabled", false) && now - heartbeat > 120_000L) {
        writer.appendLine("当前尚未恢复的心跳缺口 $heartbeat..$now，${now - heartbeat}ms（可能暂停/休眠）")
      }
      // Only the presence of lastSegmentError is reported, never its value.
      writer.appendLine("最近一次片段保存错误（重试成功后仍保留历史）：${if (preferences.contains("lastSegmentError")) "有记录（原始错误已隐藏）" else "无"}")
      // listFiles returns null for a missing directory, and orEmpty turns that into zero files and
      // zero bytes.
      val spool = File(context.filesDir, "segment-spool").listFiles().orEmpty()
      writer.appendLine("待处理暂存文件=${spool.size}，字节=${spool.sumOf(File::length)}")
      writer.appendLine("运行时长来自心跳确认区间；心跳可能因休眠延迟；系统终止缺口是最后心跳至下次启动的上界估计。")
      writer.appendLine("speechMillis 为保留片段时长，包含前滚/尾静音；dischargePerHour 为整机变化；appPowerPerHour 为自身模型估算（系数未校准），不充电有效区间不足30分钟不显示。")
      writer.appendLine("自身模型 a=0.02 mAh/CPU秒 b=12.0 mA c=0.05 mAh/MB；MB=1000000字节；容量由剩余电荷/电量比例估算，失败回退4880mAh")
      // Offsets 0, 1 and 2 cover today and the two previous local days, and first() takes one
      // snapshot of each flow.
      repeat(3) { offset ->
        val day = LocalDate.now().minusDays(offset.toLong())
        val (start, end) = bounds(day)
        val stats = dayStats(day).first()
        writer.appendLine("\n$stats")
        // The event detail is left out of the export.
        dao.events(start, end).first().forEach { writer.appendLine("守护 ${it.copy(detail = null)}") }
        val beats = dao.heartbeats(start, end).first()
        // Each heartbeat is compared with the one before it in returned order; the first has no
        // predecessor and gets no gap line.
        beats.forEachIndexed { index, beat ->
          writer.appendLine("心跳 $beat")
          beats.getOrNull(index - 1)?.let { previous ->
            if (beat.at - previous.at > 120_000L) {
              writer.appendLine("心跳缺口 ${previous.at}..${beat.at}，${beat.at - previous.at}ms（含暂停/休眠，不能单凭此判定被系统终止）")
            }
          }
        }
        dao.appPowerSamples(start, end).first().forEach { writer.appendLine("自身耗电原始计数 $it") }
        dao.batteries(start, end).first().forEach { writer.appendLine("电量 $it") }
      }
    }
    output
  }
}
