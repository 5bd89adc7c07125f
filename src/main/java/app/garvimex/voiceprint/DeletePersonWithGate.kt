/*
 * Deletes a person under the gate lock in one transaction, bumping revision only after commit, and
 * rejects id 0.
 */
package app.garvimex.voiceprint

import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock

internal suspend fun LocalVoiceprintRepository.deletePersonWithGate(personId: Long) {
        require(personId != 0L)
        gate.withLock {
            db.withTransaction {
                clearPersonData(personId)
            }
            revision++
        }
    }
