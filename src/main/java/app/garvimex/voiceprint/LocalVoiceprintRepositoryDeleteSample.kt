/*
 * Removes one local sample by its numeric key inside a transaction under the gate, then bumps
 * revision.
 */
package app.garvimex.voiceprint

import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock

internal suspend fun LocalVoiceprintRepository.deleteSampleLocked(key: String) {
    // Local sample keys have the form "local:<id>".
    val id = requireNotNull(key.removePrefix("local:").toLongOrNull())
    gate.withLock {
        db.withTransaction { deleteSampleAndRetain(id) }
        revision += 1
    }
}
