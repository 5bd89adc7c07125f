/*
 * Exposes quiet rules and the current quiet window as state flows, with saving and deleting by id.
 */
package app.garvimex.capture

import kotlinx.coroutines.flow.StateFlow

interface QuietSchedule {
    val rules: StateFlow<List<QuietRule>>
    val active: StateFlow<QuietWindow?>
    fun save(rule: QuietRule)
    fun delete(id: String)

    companion object {
        const val SLEEP_ID = "sleep"
    }
}
