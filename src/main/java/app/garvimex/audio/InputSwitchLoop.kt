/*
 * Keeps exactly one recording session running on the best available input and falls back to the
 * phone microphone when the chosen device is missing, failing, cooling down or has just changed
 * port. Device snapshots, retry timers and ending sessions all send events into one unbounded
 * channel. Only the loop reads that channel and changes the local route state. On each event it
 * picks the next route. It either reports an unchanged route through onUnchanged or stops the old
 * session before launching record for the new one. A generation counter tags each session, so
 * failures from sessions that were already replaced are ignored.
 */
package app.garvimex.audio

import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InputSwitchLoop(
    private val snapshots: Flow<InputSnapshot>,
    private val now: () -> Long,
    private val cooldownMillis: Long = 3_000,
) {
    /**
     * Events the loop handles; Failed carries the generation of the session that ended.
     */
    private sealed interface Change {
        data class Devices(val snapshot: InputSnapshot) : Change
        data class Failed(val generation: Long, val error: AudioSourceException) : Change
        data object Retry : Change
    }

    suspend fun run(
        onUnchanged: suspend (InputRoute, String?) -> Unit = { _, _ -> },
        record: suspend (InputRoute, String?) -> Unit,
    ) = coroutineScope {
        // Unlimited capacity lets the collector, timers and sessions send without suspending while
        // the loop is busy.
        val changes = Channel<Change>(Channel.UNLIMITED)
        val observer = launch { snapshots.collect { changes.send(Change.Devices(it)) } }
        // Per device key, the time before which that device must not be picked again.
        val releaseAt = mutableMapOf<Any, Long>()
        var selected = InputRoute(InputDevices.PHONE)
        var choice: InputChoice? = null
        var active: InputRoute? = null
        var failed: InputRoute? = null
        var notice: String? = null
        var generation = 0L
        var retry: Job? = null
        var session: Job? = null

        try {
            for (change in changes) {
                when (change) {
                    is Change.Devices -> {
                        val device = change.snapshot.selected()
                        // Failure and notice are cleared only when the selection or choice
                        // actually changes, so a repeated snapshot keeps a failed device on the
                        // phone mic.
                        val sameRoute = device == selected && choice == change.snapshot.choice
                        if (!sameRoute) {
                            failed = null
                            notice = null
                        }
                        selected = device
                        choice = change.snapshot.choice
                        val requested = choice as? InputChoice.Device
                        if (selected.device.kind == InputKind.Phone && requested != null) {
                            notice = "${requested.name} 没有连接，先用手机麦克风"
                        }
                    }

                    is Change.Failed -> {
                        // Events from a replaced session carry an older generation and are
                        // dropped.
                        if (change.generation != generation || active == null) continue
                        // The phone mic has no fallback, so its failure ends run after the finally
                        // block cleans up.
                        if (active!!.device.kind == InputKind.Phone) throw change.error
                        notice = if (change.error.reason == AudioSourceException.Reason.Disconnected) {
                            "${active!!.device.name} 断开或路由失效，已换回手机麦克风"
                        } else {
                            "${active!!.device.name} 现在不能录音，先用手机麦克风"
                        }
                        failed = active
                    }

                    Change.Retry -> {}
                }

                // For example, releaseAt 10_000 and now 8_500 give 1_500 ms; a missing key gives a
                // negative value, which becomes 0.
                val wait = ((releaseAt[selected.device.key] ?: 0L) - now()).coerceAtLeast(0L)
                val current = active
                val portChanged = current != null &&
                    current.device.key == selected.device.key &&
                    current.portId != selected.portId
                // Use the phone mic while the selected route has failed, is cooling down or just changed port.
                val next = if (selected == failed || wait > 0 || portChanged) {
                    InputRoute(InputDevices.PHONE)
                } else {
                    selected
                }
                retry?.cancel()
                // The timer only wakes the loop to re-evaluate; a failed route waits for a new
                // snapshot instead.
                retry = if (wait > 0 && selected != failed) {
                    launch {
                        delay(wait)
                        changes.send(Change.Retry)
                    }
                } else {
                    null
                }
                if (next.device.kind != InputKind.Phone) {
                    notice = null
                }

                if (active == next) {
                    onUnchanged(next, notice)
                    continue
                }

                // The old session is fully stopped first, so two sessions never record at once.
                session?.cancelAndJoin()
                val previous = active
                if (previous != null && previous.device.kind != InputKind.Phone) {
                    releaseAt[previous.device.key] = now() + cooldownMillis
                    // The wait above was computed before this cooldown existed, so a re-check is
                    // scheduled here for the new port.
                    if (portChanged) {
                        retry = launch {
                            delay(cooldownMillis)
                            changes.send(Change.Retry)
                        }
                    }
                    if (next.device.kind == InputKind.Phone && notice == null) {
                        notice = "${previous.device.name} 已离开当前输入，已换回手机麦克风"
                    }
                }
                generation += 1
                val token = generation
                val message = notice ?: if (next.device.kind != InputKind.Phone) {
                    "已选择 ${next.device.name}"
                } else {
                    null
                }
                session = launch {
                    try {
                        record(next, message)
                        // If record returns normally, that is treated as a disconnect, so the
                        // route is marked failed.
                        throw AudioSourceException(AudioSourceException.Reason.Disconnected, "输入结束")
                    } catch (e: AudioSourceException) {
                        changes.send(Change.Failed(token, e))
                    }
                }
                active = next
            }
        } finally {
            observer.cancel()
            retry?.cancel()
            session?.cancel()
            // The join runs under NonCancellable so cleanup still waits for the session when the
            // scope is cancelled.
            withContext(NonCancellable) { session?.join() }
            changes.close()
        }
    }
}
