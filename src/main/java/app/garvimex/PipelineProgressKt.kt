@file:JvmName("PipelineProgressKt")

package app.garvimex

/** Elapsed time as seconds with two decimals, e.g. "3.07 秒"; negative values read as zero. */
fun formatElapsed(ms: Long): String {
    // Truncates rather than rounds: 3075 ms gives s = 3, frac = 7, so "3.07 秒".
    val s = ms.coerceAtLeast(0) / 1000
    val frac = (ms.coerceAtLeast(0) % 1000) / 10
    return "$s.${frac.toString().padStart(2, '0')} 秒"
}
