/*
 * Maps positions on one continuous playback bar to positions inside separate audio segments, and
 * back. The bar length is the sum of the span lengths, so real-time gaps between segments are
 * skipped. elapsed and locate walk the same ordered spans in opposite directions.
 */
package app.garvimex.ui.transcript

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import app.garvimex.transcribe.TranscriptLine

/** 当前播放来源；没有提供时为 null。 */
val LocalPlaySource: ProvidableCompositionLocal<PlaySource?> = compositionLocalOf { null }

/**
 * 播放进度条的数学机：多段音频串成一条时间线。
 *
 * 一条时间线上的每一段都要用「段内真实时间」，而不是「第几段」。
 */
internal class PlayTimeline(lines: List<TranscriptLine>) {
    /** 一段音频在时间线上的范围：段内最早开始到最晚结束，至少 1 毫秒。 */
    data class Span(val segmentId: Long, val from: Long, val to: Long)

    val spans: List<Span>

    /** 全天总时长，毫秒。没有行就给 1。 */
    val total: Long

    init {
        spans =
            lines
                .groupBy { it.segmentId }
                .map { (id, ls) ->
                    val from = ls.minOf { it.startAt }
                    // For example, lines at 1000–4000 in segment A and 10000–12000 in segment B
                    // give spans of 3000 and 2000, for a total of 5000.
                    val to = maxOf(ls.maxOf { it.endAt }, from + 1)
                    Span(id, from, to)
                }.sortedBy { it.from }
        total = spans.sumOf { it.to - it.from }.coerceAtLeast(1L)
    }

    /** 在 [segmentId] 的 [at] 时，整天已经过去多少毫秒。找不到段就当在头上。 */
    fun elapsed(
        segmentId: Long,
        at: Long,
    ): Long {
        var acc = 0L
        for (s in spans) {
            if (s.segmentId == segmentId) return acc + (at - s.from).coerceIn(0, s.to - s.from)
            acc += s.to - s.from
        }
        return 0L
    }

    /**
     * 把一天里 [elapsed] 毫秒的位置落回 (段, 段内毫秒)。
     * 正好压在两段交界上时归前一段，落在它的末尾。
     */
    fun locate(elapsed: Long): Pair<Long, Long> {
        var left = elapsed.coerceIn(0, total)
        for (s in spans) {
            val len = s.to - s.from
            // With those spans, locate(3000) returns A at 4000 and locate(4000) returns B at
            // 11000, while elapsed(B, 11000) gives 4000.
            if (left <= len) return s.segmentId to (s.from + left)
            left -= len
        }
        val last = spans.last()
        return last.segmentId to last.to
    }
}
