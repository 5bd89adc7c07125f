package app.garvimex.digest

import app.garvimex.data.MemoryDao
import app.garvimex.data.MemoryItemEntity

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * The Room-backed [ManualTodos]:
 *
 * - **draft** asks the user's own LLM to turn a quick capture into [TodoDraft]s
 *   under [ManualTodoPrompt]. On *any* failure, timeout, or missing credential
 *   it returns the literal fallback drafts: one `待办/我要做` row carrying the
 *   raw text, flagged `normalized=false`.
 * - **add** validates the drafts on the caller's thread, then writes them through
 *   the DAO on the IO dispatcher, linked to the first line of the given event
 *   when there is one.
 */
class RoomManualTodos(
    private val dao: MemoryDao,
    private val scope: CoroutineScope,
    private val credentials: () -> Pair<LlmPreset, String>,
    private val chatJson: suspend (LlmPreset, String, String, String) -> LlmReply,
    private val recordUsage: suspend (LlmReply) -> Unit,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val timeoutMillis: Long = 20_000,
    /** True when the preset has a backup configured. */
    private val hasBackup: (LlmPreset) -> Boolean = { false },
) : ManualTodos {

    override suspend fun draft(text: String): TodoDrafts {
        // Returned on blank credentials, timeout, or any non-cancellation failure, so capture
        // never loses the typed text.
        val fallback = TodoDrafts(
            drafts = listOf(
                TodoDraft(
                    category = "待办",
                    kind = "我要做",
                    content = text,
                    dueText = null,
                    dueAt = null,
                    who = null,
                ),
            ),
            normalized = false,
        )
        return try {
            withTimeoutOrNull(timeoutMillis) {
                val (preset, apiKey) = credentials()
                // Skips the LLM call entirely when there is no key, no empty-key allowance and no
                // backup.
                if (apiKey.isBlank() && !preset.allowsEmptyKey() && !hasBackup(preset)) {
                    return@withTimeoutOrNull fallback
                }
                val date = today()
                val time = Instant.ofEpochMilli(now()).atZone(zone).toLocalTime()
                val system = ManualTodoPrompt.system(date, time)
                val user = JSONObject().put("sourceText", text).toString()
                val reply = chatJson(preset, apiKey, system, user)
                withContext(NonCancellable) { recordUsage(reply) } // usage recorded even if cancelled here
                // If parsing throws, the catch below turns it into the unnormalized fallback.
                TodoDrafts(ManualTodoPrompt.parse(reply.content, zone), normalized = true)
            } ?: fallback
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation still propagates instead of becoming a
            // fallback draft.
            throw e
        } catch (e: Exception) {
            fallback
        }
    }

    override fun add(
        drafts: List<TodoDraft>,
        origin: ItemOrigin,
        sourceText: String?,
        fromEventId: Long?,
    ) {
        require(origin == ItemOrigin.Typed || origin == ItemOrigin.Voice)
        // Callers must pass between one and five drafts, typed or voice only; anything else throws
        // here.
        require(drafts.size in 1..5)
        // Taken once so every row gets the same first- and last-seen time.
        val at = now()

        // Built here only to validate, so bad drafts throw to the caller.
        addRows(drafts, at, origin, sourceText, fromEventId = null)

        // Resolve the event's first line (if any) and insert the rows off the caller's thread.
        scope.launch(Dispatchers.IO) {
            // Null when no event is given or it has no line, leaving the rows unlinked.
            val eventLineId = fromEventId?.let { dao.firstEventLineId(it) }
            val linked = addRows(drafts, at, origin, sourceText, eventLineId)
            dao.addManualItems(linked)
        }
    }

    private fun addRows(
        drafts: List<TodoDraft>,
        at: Long,
        origin: ItemOrigin,
        sourceText: String?,
        fromEventId: Long?,
    ): List<MemoryItemEntity> = drafts.map { draft ->
        require(draft.category in setOf("待办", "约定", "备忘") && draft.content.isNotBlank())
        // A null kind is accepted; for 待办 it becomes 我要做, for other categories it is dropped.
        require(draft.kind == null || draft.kind in setOf("我要做", "我答应别人", "别人答应我"))
        // A strong reminder survives only with a due time, and a blank who is stored as null.
        MemoryItemEntity(
            eventId = null,
            category = draft.category,
            kind = if (draft.category == "待办") (draft.kind ?: "我要做") else null,
            content = draft.content.trim(),
            dueText = draft.dueText,
            dueAt = draft.dueAt,
            who = draft.who?.trim()?.ifEmpty { null },
            lineId = fromEventId,
            status = "Accepted",
            createdAt = at,
            origin = if (origin == ItemOrigin.Typed) "typed" else "voice",
            sourceText = sourceText,
            strongReminder = draft.strongReminder && draft.dueAt != null,
        )
    }
}
