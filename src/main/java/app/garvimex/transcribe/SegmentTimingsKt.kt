/*
 * Times a suspend block and adds the elapsed whole milliseconds to the SegmentTimings in the
 * current coroutine context, if there is one.
 */
@file:JvmName("SegmentTimingsKt")

package app.garvimex.transcribe

import kotlin.coroutines.coroutineContext

suspend fun <T> measureAsr(part: AsrPart, block: suspend () -> T): T {
    val timings = coroutineContext[SegmentTimings]
    val started = System.nanoTime()
    // The finally block records the time even when the block throws or is cancelled.
    return try {
        block()
    } finally {
        timings?.add(part, (System.nanoTime() - started) / 1_000_000)
    }
}
