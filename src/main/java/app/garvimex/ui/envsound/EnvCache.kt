/*
 * Keeps one StateFlow of event sounds per date, built on the first request and reused for every
 * later request for that day.
 */
package app.garvimex.ui.envsound

import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.envsound.EventSounds

import java.time.LocalDate

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * 按天缓存事件的 [EventSounds] 映射，同一天的调用方共用同一个 StateFlow。
 */
object EnvCache {

    private val scope = MainScope()
    private val days = HashMap<LocalDate, StateFlow<Map<Long, EventSounds>>>()

    fun eventSounds(repo: EnvSoundRepository, date: LocalDate): StateFlow<Map<Long, EventSounds>> =
        days.getOrPut(date) {
            // Collection stops 5 seconds after the last subscriber leaves, and readers see an
            // empty map until the first value arrives.
            repo.eventSounds(date).stateIn(
                scope, SharingStarted.WhileSubscribed(5_000), emptyMap()
            )
        }
}
