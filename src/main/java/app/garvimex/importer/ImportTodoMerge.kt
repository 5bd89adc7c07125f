package app.garvimex.importer

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryItemEntity

object ImportTodoMerge {
    /**
     * The longer prefix is removed first, so both prefixes are tried on the filtered text.
     */
    private fun normalize(text: String) = text.filter(Char::isLetterOrDigit).removePrefix("我要").removePrefix("我")

    /**
     * Text that normalizes to empty never matches anything, not even itself.
     */
    fun same(a: String, b: String): Boolean = normalize(a).isNotEmpty() && normalize(a) == normalize(b)

    // Non-pending todos are kept first (then by id); later duplicates by the same person are merged into them.
    suspend fun merge(db: CaptureDatabase, id: Long) {
        db.imports().attachTodoEvents(id)
        val list = ArrayList<MemoryItemEntity>()
        for (todo in db.imports().todos(id).filter { !it.deleted && it.mergedInto == null && it.status != "Ignored" }.sortedWith(compareBy<MemoryItemEntity>({ if (it.status == "Pending") 1 else 0 }).thenBy { it.id })) {
            val first = list.firstOrNull { same(it.content, todo.content) && it.who == todo.who }
            if (first == null || todo.noMerge || todo.editedAt != null) list.add(todo) else db.memory().mergeInto(todo.id, first.id)
        }
    }

    /**
     * All imports share one transaction, so one failure rolls back every merge.
     */
    suspend fun all(db: CaptureDatabase) = db.withTransaction { db.imports().ids().forEach { merge(db, it) } }
}
