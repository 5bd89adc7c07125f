package app.garvimex.transcribe

import app.garvimex.data.TranscribeDao
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TranscribeRunner(
    private val dao: TranscribeDao,
    private val updateState: (nowMs: Long, state: String?) -> Unit = { _, _ -> },
    private val now: () -> Long,
    private val gate: Mutex = Mutex(),
    private val deferAudioCleanup: Boolean = false,
    private val updateProgress: (total: Int, done: Int) -> Unit = { _, _ -> },
    private val identity: () -> String = { "" },
    private val ready: () -> Boolean = { identity() != "" },
    private val afterRound: () -> Unit = {},
    private val beginBatch: () -> Unit = {},
    private val endBatch: () -> Unit = {},
    private val sharedPcm: SharedPcmFiles? = null,
) {
    private enum class RoundDecision { Continue, Stop, Retry }

    /**
     * 转写后台流水线主循环。[gate] 已被占用时直接返回 false；否则逐批处理待转写段，
     * 遇到 Stop 返回 false，遇到 Retry 返回 true，全部处理完后返回是否还有待重试的段。
     */
    suspend fun run(): Boolean {
        // tryLock does not suspend, so a second caller returns false at once instead of waiting
        // for the current run.
        if (!gate.tryLock()) return false
        var afterRoundRan = false
        try {
            beginBatch()
            dao.recoverInterrupted(now())
            if (!deferAudioCleanup) {
                cleanup()
            } else {
                cleanupImportedAudio(dao, now())
            }

            val t0 = now()
            // Identity is read once per run; if it throws, the run uses an empty identity.
            val runIdentity = runCatching { identity() }.getOrDefault("")
            // 未就绪时，只要候选里有带 ASR 来源的段仍可继续
            if (!ready() && dao.candidates(now()).none { it.asrSource != null }) {
                updateState(t0, "转写未就绪，请配置服务或下载本地模型")
                return false
            }
            updateState(t0, null)

            val candidates = dao.candidates(now())
            var done = 0
            val progressLock = Mutex()
            val stateLock = Mutex()
            updateProgress(candidates.size, done)
            var i = 0
            while (i < candidates.size) {
                coroutineContext.ensureActive()
                val entity = candidates[i]
                // 云端并发上限为 2 时，相邻两条云端段同批并行
                val step = if (cloud(entity) && DoubaoConcurrency.global.limit == 2) {
                    // The pair is taken only when the next segment exists and is also cloud; e.g.
                    // cloud, cloud, local gives steps 2 then 1.
                    if (i + 1 < candidates.size && cloud(candidates[i + 1])) 2 else 1
                } else {
                    1
                }
                val batch = candidates.subList(i, i + step)
                val decisions = coroutineScope {
                    batch.map { segment ->
                        async {
                            val decision = transcribeSegment(segment, t0, runIdentity)
                            // Both async children of a batch may finish concurrently, so the
                            // shared flag is written under a lock.
                            stateLock.withLock {
                                if (decision == RoundDecision.Continue) afterRoundRan = true
                            }
                            progressLock.withLock {
                                updateProgress(candidates.size, ++done)
                            }
                            decision
                        }
                    }.awaitAll()
                }
                // If one batch returns both Stop and Retry, Stop takes precedence.
                if (RoundDecision.Stop in decisions) return false
                if (RoundDecision.Retry in decisions) return true
                i += step
            }

            return dao.earliestRetry() != null
        } finally {
            try {
                sharedPcm?.clear()
                endBatch()
                updateProgress(0, 0)
            } finally {
                gate.unlock()
                // afterRound runs only after unlock, so it can start a new run without being
                // refused.
                if (afterRoundRan) afterRound()
            }
        }
    }
}
