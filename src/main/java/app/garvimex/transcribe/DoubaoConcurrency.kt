/*
 * Caps concurrent requests with a counter guarded by a mutex. Waiters snapshot a version counter,
 * sleep until a release or a lowered cap bumps it, then retry. The companion instance shares one
 * cap across all callers.
 */
package app.garvimex.transcribe

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 限制同时进行的豆包请求数；撞到并发限制后可用 [reduce] 把上限降为 1。
 */
class DoubaoConcurrency {
    private var active = 0
    private val lock = Mutex()

    /** 每次释放许可或降低上限时递增，等待方据此重新检查。 */
    private val changed = MutableStateFlow(0L)

    @Volatile
    var limit: Int = 2
        private set

    /** 撞到并发限制后调用一次：把上限降到 1，保证后续分块串行。 */
    suspend fun reduce(): Long = lock.withLock {
        limit = 1
        changed.value.also { changed.value = it + 1 }
    }

    suspend fun <T> withPermit(block: suspend () -> T): T {
        while (true) {
            val observed = lock.withLock {
                // Lowering limit does not revoke permits already held; with active 2 and limit 1,
                // new callers wait until both holders finish.
                if (active < limit) {
                    active++
                    return@withLock null
                }
                changed.value
            }
            if (observed == null) break
            // Waits for the counter to differ from the snapshot read under the lock, so a release
            // that lands before this wait still wakes it.
            changed.first { it != observed }
        }
        try {
            return block()
        } finally {
            // 即使调用方已被取消，也必须归还许可
            withContext(NonCancellable) {
                lock.withLock {
                    active--
                    changed.value.also { changed.value = it + 1 }
                }
            }
        }
    }

    companion object {
        val global = DoubaoConcurrency()
    }
}
