/*
 * Renames a person and the copied name in results in one Room transaction under the gate lock,
 * then bumps revision.
 */
package app.garvimex.voiceprint

import androidx.room.withTransaction

import kotlinx.coroutines.sync.withLock

/** 改名必须事务化；识别结果里的冗余姓名不能和 Person 行分叉。 */
suspend fun LocalVoiceprintRepository.renamePerson(id: Long, name: String) {
    require(id != 0L)
    gate.withLock {
        val clean = validName(name)
        db.withTransaction {
            dao.renamePerson(id, clean)
            dao.renameResults(id, clean)
        }
        revision++
    }
}
