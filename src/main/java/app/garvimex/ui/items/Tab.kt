/*
 * A list tab pairs a display name and grouping with a function selecting which repository item
 * flow it shows.
 */
package app.garvimex.ui.items

import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import kotlinx.coroutines.flow.Flow

internal class Tab(val name: String, val grouping: Grouping, val source: (MemoryRepository) -> Flow<List<MemoryItem>>)
