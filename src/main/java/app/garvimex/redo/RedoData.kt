/*
 * Rebuilds a snapshot payload from fixed-size chunk reads, merges overlapping ranges, measures
 * interval overlap and formats id lists as comma-separated text.
 */
package app.garvimex.redo

private const val SNAPSHOT_PART = 200_000

/** Reads the snapshot payload in chunks of [SNAPSHOT_PART] characters and returns the complete row. */
suspend fun RedoDao.fullSnapshot(): RedoSnapshotRow? {
    val meta = snapshotMeta() ?: return null
    val total = payloadLength() ?: 0
    val sb = StringBuilder(total)
    // Chunk positions start at 1; with a total of 0 the loop never runs and the payload is empty.
    var pos = 1
    while (pos <= total) {
        sb.append(payloadPart(pos, SNAPSHOT_PART) ?: "")
        pos += SNAPSHOT_PART
    }
    return meta.copy(payload = sb.toString())
}

fun mergedRanges(ranges: List<RedoRange>): List<RedoRange> {
    val out = mutableListOf<RedoRange>()
    for (range in ranges.sortedBy { it.start }) {
        val last = out.lastOrNull()
        // A range starting exactly at the last end is merged, not appended.
        if (last == null || range.start > last.end) out += range
        else out[out.lastIndex] = last.copy(end = maxOf(last.end, range.end))
    }
    return out
}

/**
 * Example: 0..10 and 5..20 give 5; disjoint intervals give 0.
 */
fun overlap(aStart: Long, aEnd: Long, bStart: Long, bEnd: Long): Long =
    (minOf(aEnd, bEnd) - maxOf(aStart, bStart)).coerceAtLeast(0L)

fun List<Long>.sqlIds() = if (isEmpty()) "NULL" else distinct().joinToString(",")

@JvmName("sqlIdsOf")
internal fun sqlIds(ids: List<Long>) = ids.sqlIds()
