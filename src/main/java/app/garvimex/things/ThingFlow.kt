package app.garvimex.things

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Picks the thing with the given id out of each emitted list, or null when it is absent.
internal fun Flow<List<Thing>>.thingWithId(id: Long): Flow<Thing?> = map { list -> list.firstOrNull { it.id == id } }
