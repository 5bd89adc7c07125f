/*
 * A coroutine context element that collects timings for one segment. measureAsr adds durations
 * through add, and line turns them into one log string. The total is the clock reading at line()
 * minus the reading taken when the object was built.
 */
package app.garvimex.transcribe

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class SegmentTimings(
    private val segmentId: Long,
    private val source: TranscribeSource?,
    private val audioMillis: Long,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<SegmentTimings>

    private val began = clock()
    private val values = linkedMapOf<AsrPart, Long>()
    var outcome: String = "未执行"
    var speakerDecision: String = "未提供"

    @Synchronized
    fun add(part: AsrPart, millis: Long) {
        // Durations for the same part add up, and negative values count as 0, so add(part, 5) then
        // add(part, -3) leaves 5.
        values[part] = (values[part] ?: 0) + millis.coerceAtLeast(0)
    }

    @Synchronized
    fun line(): String = buildString {
        append("073段耗时 id=")
        append(segmentId)
        append(" 方式=")
        append(source?.name ?: "Unknown")
        append(" 录音=")
        append(audioMillis.coerceAtLeast(0))
        append("ms")
        AsrPart.entries.forEach { part ->
            val value = values[part] ?: if (part !in setOf(AsrPart.Diarize, AsrPart.Recognize) ||
                source == TranscribeSource.Local) 0L else null
            append(" ${part.title}=")
            append(value?.let { "${it}ms" } ?: "未提供")
        }
        // Any speakerDecision outside the three accepted values prints as 未提供.
        val decision = speakerDecision.takeIf { it in setOf("跳过", "完整", "关闭") } ?: "未提供"
        append(" 分人预判=")
        append(decision)
        append(" 总计=")
        append((clock() - began).coerceAtLeast(0))
        append("ms 状态=")
        // Any outcome outside the listed states prints as Failed.
        append(outcome.takeIf { it in setOf("Done", "Empty", "Failed", "SkippedEnv", "Abandoned", "Quiet", "未执行") } ?: "Failed")
    }
}
