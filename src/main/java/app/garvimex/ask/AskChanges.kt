/*
 * Turns an assistant's structured change request into a pending, readable proposal, and later
 * applies or cancels it against the capture database. propose checks the JSON arguments and that
 * the target was among the retrieved sources. It then reads the record's current state and packs a
 * snapshot with the title and detail text. resolve works later on the stored message: in one Room
 * transaction it re-reads the record, compares snapshots, writes the change and marks the action
 * Done or Cancelled. If that fails, it rolls back and a second transaction marks a still-pending
 * action Failed.
 */
package app.garvimex.ask

import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * The now clock stamps every write. onChanged runs after each confirm attempt.
 */
class AskChanges(
    private val db: CaptureDatabase,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onChanged: () -> Unit = {},
) {
    // Holds either an item (content, status, due time) or an event (title, starred as "0"/"1", no
    // due time). With a null dueAt, JSONObject.put removes the key, so the snapshot simply lacks
    // it. Two reads of an unchanged record still give equal strings.
    private data class Target(val content: String, val status: String, val dueAt: Long?) {
        fun snapshot(): String =
            JSONObject().put("content", content).put("status", status).put("dueAt", dueAt).toString()
    }

    private class StaleChange : Exception()

    // The LEFT JOIN keeps items that have no matching event. It drops an item if the item itself
    // or its parent event is soft-deleted, so a hidden event hides its items from edits.
    private fun item(id: Long): Target? = db.query(SimpleSQLiteQuery(
        """SELECT i.content,i.status,i.dueAt
        FROM memory_items i LEFT JOIN memory_events e ON e.id=i.eventId WHERE i.id=? AND i.deleted=0 AND (e.id IS NULL OR e.deleted=0)""",
        arrayOf(id),
    )).use { cursor -> if (cursor.moveToFirst()) Target(cursor.getString(0), cursor.getString(1), if (cursor.isNull(2)) null else cursor.getLong(2)) else null }

    private fun event(id: Long): Target? = db.query(SimpleSQLiteQuery(
        "SELECT title,starred FROM memory_events WHERE id=? AND deleted=0",
        arrayOf(id),
    )).use { cursor -> if (cursor.moveToFirst()) Target(cursor.getString(0), cursor.getInt(1).toString(), null) else null }

    private fun due(args: JSONObject): Long? = if (args.has("due") && !args.isNull("due"))
        AskTools.timestamp(args.getString("due"), end = false, ZoneId.systemDefault())
    else null

    private fun date(value: Long?): String = value?.let {
        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    } ?: "无截止时间"

    // getValue throws for any status not listed here. A record in some other state therefore makes
    // propose fail instead of showing a blank label.
    private fun status(value: String) = mapOf("Done" to "完成", "Accepted" to "接受", "Ignored" to "忽略", "Pending" to "待确认")
        .getValue(value)

    fun propose(input: JSONObject, sources: List<AskSource>): ProposedChange {
        // Re-parses the input so that trimming content below does not change the caller's object.
        val args = JSONObject(input.toString())
        val operation = args.getString("operation")
        val allowed = when (operation) {
            "item_status" -> setOf("operation", "id", "status")
            "item_due" -> setOf("operation", "id", "due")
            "event_star" -> setOf("operation", "id", "starred")
            "create_item" -> setOf("operation", "category", "content", "due")
            else -> throw IllegalArgumentException("未知改动")
        }
        // Rejects unexpected keys. Missing keys are caught later when getString or getLong throws.
        require(args.keys().asSequence().all { it in allowed })
        if (operation == "create_item") {
            val category = args.getString("category")
            require(category in setOf("待办", "备忘"))
            val content = args.getString("content").trim()
            require(content.length in 1..2000)
            args.put("content", content)
            // The title keeps only the first 100 characters; the detail keeps the full text.
            val title = "新建${category}：${content.take(100)}"
            val detail = "$content\n截止：${date(due(args))}；确认后加入清单，并创建一件『问问新建』事件。"
            return ProposedChange(AskAction(title, detail, AskActionState.Pending), operation, args, null)
        }
        val id = args.getLong("id")
        require(id > 0)
        val sourceKind = if (operation == "event_star") "event" else "item"
        // Only records the assistant has already surfaced, matched by both kind and id, may be
        // changed.
        require(sources.any { it.kind == sourceKind && it.id == id }) { "请先检索要修改的记录" }
        val target = (if (sourceKind == "event") event(id) else item(id)) ?: throw IllegalArgumentException("记录已不存在")
        val title: String
        val detail: String
        when (operation) {
            "item_status" -> {
                val next = args.getString("status")
                require(next in setOf("Done", "Accepted", "Ignored"))
                title = "把『${target.content.take(100)}』标为${status(next)}"
                detail = "${target.content}\n状态：${status(target.status)} → ${status(next)}"
            }
            "item_due" -> {
                // The due key must be present but may be null, which shows and later stores no
                // deadline.
                require(args.has("due"))
                title = "修改『${target.content.take(100)}』的截止时间"
                detail = "${target.content}\n截止：${date(target.dueAt)} → ${date(due(args))}"
            }
            else -> {
                require(args.get("starred") is Boolean)
                val star = args.getBoolean("starred")
                title = "${if (star) "标重点" else "取消重点"}：${target.content.take(100)}"
                detail = "${target.content}\n重点：${target.status == "1"} → $star${if (star) "；确认后，待确认的待办和备忘会加入进行中。" else "；条目状态保持不变。"}"
            }
        }
        // The snapshot becomes the expected state that apply checks before writing.
        return ProposedChange(AskAction(title, detail, AskActionState.Pending), operation, args, target.snapshot())
    }

    suspend fun resolve(messageId: Long, confirm: Boolean) {
        try {
            db.withTransaction {
                val dao = db.ask()
                // A missing message, an undecodable action or a non-pending one ends the
                // transaction without changes. This makes a repeated confirm or cancel a no-op.
                val message = dao.message(messageId) ?: return@withTransaction
                val proposal = ProposedChange.decode(message.actionJson) ?: return@withTransaction
                if (message.role != "Assistant" || proposal.action.state != AskActionState.Pending) return@withTransaction
                if (confirm) apply(proposal)
                dao.setAction(messageId, proposal.copy(action = proposal.action.copy(
                    state = if (confirm) AskActionState.Done else AskActionState.Cancelled,
                )).encode())
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being recorded as a
            // failed change.
            throw error
        } catch (error: Exception) {
            // The first transaction has rolled back. This one records the failure only if the
            // action is still Pending, and gives a specific message for a stale record.
            db.withTransaction {
                val dao = db.ask()
                val message = dao.message(messageId)
                val proposal = ProposedChange.decode(message?.actionJson) ?: return@withTransaction
                if (proposal.action.state == AskActionState.Pending) dao.setAction(
                    messageId,
                    proposal.copy(action = proposal.action.copy(
                        detail = if (error is StaleChange) "记录已变化或被删除，请重新查询后再修改。" else "修改未成功，数据未更改，请重新提问后重试。",
                        state = AskActionState.Failed,
                    )).encode(),
                )
            }
        }
        // Runs for every confirm, even if nothing was written or the change failed. Exceptions
        // from the callback are swallowed.
        if (confirm) runCatching(onChanged)
    }

    private suspend fun apply(proposal: ProposedChange) {
        val args = proposal.args
        require(proposal.operation in setOf("item_status", "item_due", "event_star", "create_item"))
        // create_item has no id, so optLong yields 0 there; it is unused for that operation.
        val id = args.optLong("id")
        // The record must still look exactly as it did when the change was proposed.
        if (proposal.operation != "create_item") {
            val current = if (proposal.operation == "event_star") event(id) else item(id)
            // A null current, meaning the record was deleted, never equals the stored snapshot, so
            // it also counts as stale.
            if (current?.snapshot() != proposal.expected) throw StaleChange()
        }
        when (proposal.operation) {
            "item_status" -> db.memory().setItemStatus(id, args.getString("status"), now())
            "event_star" -> db.memory().setStarred(id, args.getBoolean("starred"), now())
            "item_due" -> {
                // The row is re-read to keep its content and who unchanged. The flag passed on is
                // true only when the due text is longer than 10 characters, so a bare
                // ten-character value gives false.
                val current = db.memory().itemIncludingDeleted(id) ?: throw StaleChange()
                db.memory().updateItem(
                    id, current.content, due(args), args.optString("due").length > 10, current.who, now(),
                )
            }
            "create_item" -> {
                // One timestamp serves as the event's start, end and creation time and the item's
                // creation time.
                val createdAt = now()
                val eventId = db.memory().insertEvent(MemoryEventEntity(
                    startAt = createdAt,
                    endAt = createdAt,
                    scene = "其他",
                    title = "问问新建",
                    summary = args.getString("content"),
                    pointsJson = "[]",
                    peopleJson = "[]",
                    place = null,
                    emotion = null,
                    intensity = null,
                    important = false,
                    createdAt = createdAt,
                    model = "user-confirmed",
                    starred = false,
                ))
                // The item is linked to the event by the id returned from insertEvent, so the
                // event must be inserted first. It is stored as Accepted.
                db.memory().insertItems(listOf(MemoryItemEntity(
                    eventId = eventId,
                    category = args.getString("category"),
                    kind = null,
                    who = null,
                    content = args.getString("content"),
                    dueText = args.optString("due").takeIf { args.has("due") && !args.isNull("due") },
                    dueAt = due(args),
                    lineId = null,
                    doneAt = null,
                    status = "Accepted",
                    createdAt = createdAt,
                )))
            }
            else -> error("未知改动")
        }
    }
}
