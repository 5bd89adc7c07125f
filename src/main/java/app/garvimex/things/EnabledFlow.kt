package app.garvimex.things

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Maps the watch state to its enabled flag; a missing state counts as enabled.
internal fun Flow<ThingWatchState?>.enabledFlags(): Flow<Boolean> =
    map { state -> state?.enabled ?: true }
