/*
 * Defines the reads and writes that screens use for memory items and events; an implementer must
 * supply the generic items query and a few abstract members, and inherits defaults for the rest.
 * The section queries (inProgress, appointments, ongoing, doneItems) all go through items with
 * fixed category and status sets, and item(id) searches that same stream. Most mutators default to
 * doing nothing, and a batch status change defaults to one setItemStatus call per id.
 */
package app.garvimex.digest

import app.garvimex.transcribe.TranscriptLine
import java.time.LocalDate
import java.time.ZoneId
import java.time.YearMonth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Reads of the long-term memory (the category sections), by-date feed, maintenance. */
interface MemoryRepository {
  val state: StateFlow<DigestState>

  /** Accepted 待办/备忘. */
  fun inProgress(): Flow<List<MemoryItem>> = items(setOf("待办", "备忘"), setOf(ItemStatus.Accepted))
  fun appointments(): Flow<List<MemoryItem>> = items(setOf("约定"), setOf(ItemStatus.Accepted))

  /** Accepted 待办/约定/备忘. */
  fun ongoing(): Flow<List<MemoryItem>> =
    items(setOf("待办", "约定", "备忘"), setOf(ItemStatus.Accepted))

  /** The "done" section. */
  fun doneItems(from: LocalDate): Flow<List<MemoryItem>> {
    // The cutoff is midnight at the start of from in the device's time zone, as epoch millis, so
    // the same date gives different cutoffs in different zones.
    val cutoff = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // A Done item with a null doneAt is treated as 0, so it is dropped for any cutoff after the
    // epoch.
    return items(setOf("待办", "约定", "备忘"), setOf(ItemStatus.Done)).map { list -> list.filter { (it.doneAt ?: 0) >= cutoff } }
  }

  /** A single memory item by id (detail screen); emits null when it isn't found. */
  fun item(id: Long): Flow<MemoryItem?> {
    // Null statuses lets the lookup find an item in any status, across all seven categories.
    val all = items(setOf("待办", "约定", "备忘", "灵感", "关键信息", "决定", "知识"), null)
    return object : Flow<MemoryItem?> {
      override suspend fun collect(collector: FlowCollector<MemoryItem?>) {
        // Emits once for each list that items emits, giving null when no item has the id, so an
        // item that disappears later shows as null.
        all.collect { list -> collector.emit(list.firstOrNull { it.id == id }) }
      }
    }
  }

  /** Items of the given categories; a null [statuses] means any status. */
  fun items(categories: Set<String>, statuses: Set<ItemStatus>?): Flow<List<MemoryItem>>

  /** "digest now". */
  fun runNow()

  fun setItemStatus(id: Long, status: ItemStatus)

  /** 批量改状态。默认逐条。 */
  fun setItemsStatus(ids: List<Long>, status: ItemStatus) {
    // Calls are made in order, so if one call throws, the later ids are never reached.
    ids.forEach { setItemStatus(it, status) }
  }

  /** 手动编辑 item。默认空。 */
  fun updateItem(id: Long, content: String, dueAt: Long?, hasTime: Boolean, who: String?) {}

  fun eventLines(eventId: Long): Flow<List<TranscriptLine>>

  fun pendingItems(): Flow<List<MemoryItem>>

  /** 某日的 items。默认空。 */
  fun dayItems(date: LocalDate): Flow<DayItems> =
    flowOf(DayItems(emptyList(), emptyList(), emptyList(), emptyList()))
  /** 该月内有记录的日集合。默认空。 */
  fun activeDays(month: YearMonth): Flow<Set<LocalDate>> = flowOf(emptySet())
  fun events(date: LocalDate): Flow<List<MemoryEvent>>

  /** 被标收藏的 events。默认空。 */
  fun starredEvents(): Flow<List<MemoryEvent>> = flowOf(emptyList())

  /** 被标重要的 events。默认空。 */
  fun importantEvents(): Flow<List<MemoryEvent>> = flowOf(emptyList())

  fun setImportant(eventId: Long, important: Boolean)

  fun unmerge(itemId: Long) {}

  fun deleteItem(id: Long) {}

  fun dismissDoneHint(id: Long) {}

  fun setStarred(eventId: Long, starred: Boolean) {}

  fun setAppointmentReminders(value: AppointmentReminders) {}

  /**
   * This default getter returns a new flow holding default AppointmentReminders on each access,
   * and the default setAppointmentReminders does nothing, so the value never changes unless both
   * are overridden.
   */
  val appointmentReminders: StateFlow<AppointmentReminders>
    get() = MutableStateFlow(AppointmentReminders())

  /** 手动改一个 event 的标题、摘要与摘要点。默认空。 */
  fun editEvent(eventId: Long, title: String, summary: String, points: List<String>) {}

  fun setStrongReminder(id: Long, on: Boolean) {}

  /** 按给定顺序重排。默认空。 */
  fun reorder(ids: List<Long>) {}

  fun deleteEvent(eventId: Long)

  fun restoreEvent(eventId: Long) {}

  /** 并入某 item 的合并项。默认空。 */
  fun mergedItems(itemId: Long): Flow<List<MemoryItem>> = flowOf(emptyList())

  suspend fun eventById(eventId: Long): MemoryEvent? = null

  /** 原声行。默认空。 */
  suspend fun sourceLines(lineId: Long): List<TranscriptLine> = emptyList()
}
