/*
 * Re-runs recognition on recent finished segments whose audio file still exists, holding the
 * rounds lock so it queues with single-segment runs.
 */
package app.garvimex.voiceprint

import java.io.File

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/** 重识别最近 days 天内已完成且音频文件仍在的分段。 */
suspend fun LocalVoiceprintRepository.recomputeRecent(days: Int): Boolean {
    require(days in 1..30)
    return rounds.withLock {
        // The Long literals keep the math from overflowing Int; for days = 7 the cutoff is
        // 604,800,000 ms before now.
        val cutoff = now() - days * 24L * 60L * 60L * 1000L
        val recent = db.transcribe().observeSegments().first()
            .filter {
                it.status == "Done" && it.startAt >= cutoff &&
                    File(it.path).isFile
            }
        process(recent)
    }
}
