/*
 * Test doubles and builders shared by the UI tests. FakeMemory holds events, items and transcript
 * lines in state flows and answers each query by filtering them. Most writes append a short string
 * to calls, so tests can assert which actions ran and in what order. FakeDigestSettings reports a
 * stored key and a successful test. The top-level helpers build times and records on a given day
 * in the system time zone.
 */
package app.garvimex.ui

import app.garvimex.digest.AppointmentReminders
import app.garvimex.digest.DigestSettings
import app.garvimex.digest.DigestState
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.transcribe.TranscriptLine
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * The memory the screens read, held in state flows, with every write recorded; it stands in for
 * RoomMemoryRepository while the Room schema is not in the build.
 */
class FakeMemory(events: List<MemoryEvent> = emptyList(), items: List<MemoryItem> = emptyList()) : MemoryRepository {
    val events = MutableStateFlow(events)
    val items = MutableStateFlow(items)
    val lines = MutableStateFlow<Map<Long, List<TranscriptLine>>>(emptyMap())
    /**
     * Strings such as "status 1 Done" or "update 1 text", in call order; setAppointmentReminders
     * is the only override that changes state without adding one.
     */
    val calls = mutableListOf<String>()
    /**
     * Fixed state that no method here changes.
     */
    override val state = MutableStateFlow(DigestState(0, false, null, null, 0))
    override val appointmentReminders = MutableStateFlow(AppointmentReminders())

    override fun items(categories: Set<String>, statuses: Set<ItemStatus>?): Flow<List<MemoryItem>> =
        items.map { all -> all.filter { it.category in categories && (statuses == null || it.status in statuses) } }
    override fun pendingItems(): Flow<List<MemoryItem>> = items.map { all -> all.filter { it.status == ItemStatus.Pending } }
    override fun events(date: LocalDate): Flow<List<MemoryEvent>> =
        events.map { all -> all.filter { java.time.Instant.ofEpochMilli(it.startAt).atZone(ZoneId.systemDefault()).toLocalDate() == date } }
    override fun starredEvents(): Flow<List<MemoryEvent>> = events.map { all -> all.filter { it.starred } }
    /**
     * An event id with no stored lines yields an empty list.
     */
    override fun eventLines(eventId: Long): Flow<List<TranscriptLine>> = lines.map { it[eventId].orEmpty() }
    override fun runNow() { calls += "runNow" }
    override fun setItemStatus(id: Long, status: ItemStatus) {
        calls += "status $id $status"
        items.value = items.value.map { if (it.id == id) it.copy(status = status) else it }
    }
    override fun updateItem(id: Long, content: String, dueAt: Long?, hasTime: Boolean, who: String?) {
        calls += "update $id $content"
        // Only content and dueAt are copied into the item, and the call string records just the id
        // and the new content.
        items.value = items.value.map { if (it.id == id) it.copy(content = content, dueAt = dueAt) else it }
    }
    override fun setImportant(eventId: Long, important: Boolean) { calls += "important $eventId $important" }
    override fun setStarred(eventId: Long, starred: Boolean) {
        calls += "star $eventId $starred"
        events.value = events.value.map { if (it.id == eventId) it.copy(starred = starred) else it }
    }
    override fun setAppointmentReminders(value: AppointmentReminders) { appointmentReminders.value = value }
    /**
     * deleteEvent and restoreEvent only record the call, so the events flow stays unchanged.
     */
    override fun deleteEvent(eventId: Long) { calls += "delete $eventId" }
    override fun restoreEvent(eventId: Long) { calls += "restore $eventId" }
}

/** A digest settings store with a key, so no screen asks for one. */
class FakeDigestSettings : DigestSettings {
    override val presets: List<LlmPreset> = emptyList()
    override val presetId = MutableStateFlow("")
    override val hasKey = MutableStateFlow(true)
    override fun setPreset(id: String) {}
    override fun saveKey(key: String) {}
    override fun clearKey() {}
    override suspend fun test(): Result<String> = Result.success("")
}

/**
 * Epoch milliseconds of hour:minute on day, which defaults to today.
 */
fun at(hour: Int, minute: Int = 0, day: LocalDate = LocalDate.now()): Long =
    day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * The event runs from hour:00 to hour:30 today.
 */
fun event(id: Long, title: String, hour: Int, starred: Boolean = false) = MemoryEvent(
    id = id, startAt = at(hour), endAt = at(hour, 30), scene = "聊天", title = title, summary = "",
    points = emptyList(), people = emptyList(), place = null, emotion = null, intensity = null,
    important = false, items = emptyList(), starred = starred,
)

/**
 * Timestamped 09:00 today; sortOrder equals the id, so ordering by sortOrder follows the ids.
 */
fun item(id: Long, content: String, status: ItemStatus, category: String = "待办") = MemoryItem(
    id = id, eventId = null, category = category, kind = null, content = content, dueText = null,
    dueAt = null, who = null, status = status, sourceLineId = null, at = at(9), sortOrder = id,
)
