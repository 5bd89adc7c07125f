/*
 * Splits transcript lines in two for a retry, cutting at the widest time gap within the middle
 * half.
 */
package app.garvimex.digest

import app.garvimex.data.TranscriptLineEntity

const val MIN_SPLIT_LINES = 40

/** 把消息一分为二：在 [N/4, 3N/4] 范围内取最大时间间隙处切开（并列取最靠近中点者）；
 *  不足 [MIN_SPLIT_LINES] 条 → null。
 *  返回 (前半段, 后半段)。 */
fun splitForRetry(lines: List<TranscriptLineEntity>): Pair<List<TranscriptLineEntity>, List<TranscriptLineEntity>>? {
    if (lines.size < MIN_SPLIT_LINES) return null
    val lower = (lines.size + 3) / 4     // ceil(N/4)
    val upper = lines.size * 3 / 4       // floor(3N/4)
    var bestGap = Long.MIN_VALUE
    var bestCut = -1
    var prevEnd = Long.MIN_VALUE
    // Starts at 1 so prevEnd covers every earlier line; a long overlapping line can hide a gap.
    // With N≥40, a cut is always found.
    for (i in 1..upper) {
        prevEnd = kotlin.math.max(prevEnd, lines[i - 1].endAt)
        if (i < lower) continue
        val gap = lines[i].startAt - prevEnd   // ≤ 0 表示与前文重叠或紧接
        // Ties go to the cut nearest the midpoint; for N=40, cuts 15 and 25 tie and 15 stays.
        val better = bestCut < 0 || gap > bestGap ||
            (gap == bestGap && kotlin.math.abs(2 * i - lines.size) < kotlin.math.abs(2 * bestCut - lines.size))
        if (better) { bestGap = gap; bestCut = i }
    }
    return lines.subList(0, bestCut) to lines.subList(bestCut, lines.size)
}
