package app.garvimex.ui.verify

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Text forms of sizes, times and durations shared by the screens. Times are read in the device's zone.

/** 512 B, 12 KB, 3.4 MB, 1.25 GB: KB is whole, larger units keep decimals. */
fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "${bytes.coerceAtLeast(0)} B"
    bytes < 1024L * 1024 -> "${bytes / 1024} KB"
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0)
    else -> String.format(Locale.ROOT, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
}

/** Time of day as HH:mm. */
fun formatClock(at: Long): String = pattern(at, "HH:mm")

/** 1 小时 5 分, 12 分 30 秒 or 45 秒; without [seconds] a length under a minute reads 不到 1 分钟. */
fun formatDuration(ms: Long, seconds: Boolean = true): String {
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return when {
        h > 0 -> if (m > 0) "$h 小时 $m 分" else "$h 小时"
        m > 0 -> if (seconds && s > 0) "$m 分 $s 秒" else "$m 分"
        seconds -> "$s 秒"
        else -> "不到 1 分钟"
    }
}

private fun dayOf(at: Long): LocalDate = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()

private fun pattern(at: Long, p: String): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(p))

/** A past moment: 今天 09:30, 昨天 21:00, 5月3日 08:15, or with the year when it is not this year. */
fun formatStamp(at: Long): String {
    val day = dayOf(at)
    val today = LocalDate.now()
    return when {
        day == today -> "今天 " + formatClock(at)
        day == today.minusDays(1) -> "昨天 " + formatClock(at)
        day.year == today.year -> pattern(at, "M月d日 HH:mm")
        else -> pattern(at, "yyyy年M月d日 HH:mm")
    }
}

/** A coming moment: 14:00 today, 明天 08:00, otherwise 5月3日 08:00. */
fun formatUpcoming(at: Long): String {
    val day = dayOf(at)
    val today = LocalDate.now()
    return when (day) {
        today -> formatClock(at)
        today.plusDays(1) -> "明天 " + formatClock(at)
        else -> pattern(at, "M月d日 HH:mm")
    }
}

/** When a pause ends; null when unknown or open-ended (Long.MAX_VALUE), so no time is shown. */
fun resumeAt(pausedUntil: Long?): Long? = pausedUntil?.takeIf { it > 0 && it != Long.MAX_VALUE }
