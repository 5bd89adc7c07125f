package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryRepository
import app.garvimex.ui.transcript.exportTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Collects the positive segment ids of all events' lines (events that fail to load add none) and
//  stores them with a title covering the events' overall time span.
internal class HomeExportLoader(
    private val evs: List<MemoryEvent>,
    private val memory: MemoryRepository,
    private val homeExport: MutableState<Pair<List<Long>, String>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ids = buildList {
            // first() reads only one emission, so later changes to an event's lines are not picked
            // up.
            evs.forEach { ev -> runCatching { memory.eventLines(ev.id).first() }.getOrDefault(emptyList()).forEach { add(it.segmentId) } }
        }.filter { it > 0 }.distinct()
        // minOf and maxOf throw on an empty evs, so at least one event is required.
        val from = evs.minOf { it.startAt }; val to = evs.maxOf { it.endAt }
        homeExport.value = ids to exportTitle(evs, from, to)
    }
}
