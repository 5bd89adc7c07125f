/*
 * Builds the reminders one push subscription still owes from a snapshot: it keeps live events and
 * accepted, unmerged items, then derives due, lead-time, evening-digest and stalled-star
 * reminders, each tagged with string keys. A reminder survives only while some key is absent from
 * sent, and the list is ordered by fire time. Keys embed dueAt and reminderVersion, so
 * rescheduling or bumping the version yields fresh keys that re-arm a reminder.
 */
package app.garvimex.push

import app.garvimex.OutputTime
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.digest.AppointmentReminders
import org.json.JSONObject
import java.time.ZoneId

object SubscriptionReminders {
 fun candidates(data: PushSnapshot, s: PushSubscription, sent: JSONObject, settings: AppointmentReminders = AppointmentReminders(), zone: ZoneId = ZoneId.systemDefault(), now: Long = System.currentTimeMillis()): List<SubscriptionReminder> {
  val time = OutputTime(zone)
  val events = data.events.filter { !it.deleted && (!s.excludeMedia || it.scene !in setOf("媒体")) }
  val eventIds = events.map { it.id }.toSet()
  // Latest moment the item is known to have changed; reminders scheduled at or before it are
  // dropped.
  fun known(item: MemoryItemEntity) = maxOf(item.createdAt, item.editedAt ?: 0L, item.statusChangedAt ?: 0L)
  // Items tied to an event filtered out above are dropped too.
  val items = data.items.filter { !it.deleted && (it.eventId == null || it.eventId in eventIds) && it.mergedInto == null && it.status == "Accepted" }
  val dated = items.filter { it.category in setOf("待办", "约定") && it.dueAt != null }
  fun identity(item: MemoryItemEntity) = if (item.reminderVersion == 0L) "${item.id}:${item.dueAt}" else "${item.id}:${item.dueAt}:${item.reminderVersion}"
  // A dueText longer than ten characters marks a timed item; shorter or null means date-only.
  val dueReminders = dated.filter { it.dueAt!! >= known(it) }.map {
   // Date-only items are pushed to phones nine hours into the due day
   val userVisibleTime = if (s == PushSubscription.phoneNotice && (it.dueText?.length ?: 0) <= 10) it.dueAt!! + 9L * 60L * 60L * 1000L else it.dueAt!!
   SubscriptionReminder("item:${identity(it)}", userVisibleTime, "待办到期 · I${it.id} ${time.moment(it.dueAt!!)} ${it.content}", strong = it.strongReminder && (it.dueText?.length ?: 0) > 10)
  }
  // Timed, still-future items only; for example lead 15 with dueAt 10:00 fires at 09:45, provided
  // 09:45 is after the item's last change.
  val leadReminders = settings.leadMinutes?.let { lead -> dated.filter { (it.dueText?.length ?: 0) > 10 && it.dueAt!! > now && it.dueAt!! - lead * 60_000L > known(it) }.map { SubscriptionReminder("lead:${identity(it)}", it.dueAt!! - lead * 60_000L, "即将开始 · ${time.moment(it.dueAt!!)} ${it.content}") } }.orEmpty()
  val eveningReminders = if (!settings.eveningBefore) emptyList() else dated.groupBy { day(it.dueAt!!, zone) }.mapNotNull { (date, tomorrow) ->
   val firesAt = date.minusDays(1).atStartOfDay(zone).plusMinutes(settings.eveningAt.toLong()).toInstant().toEpochMilli()
   // No digest once the due day itself has started.
   if (date.atStartOfDay(zone).toInstant().toEpochMilli() <= now) return@mapNotNull null
   // Per-item keys let a day's digest reappear later carrying only items not yet announced.
   val pending = tomorrow.filter { !sent.has("evening:${identity(it)}") && firesAt > known(it) }.sortedBy { it.dueAt }
   if (pending.isEmpty()) return@mapNotNull null
   SubscriptionReminder("evening:$date", date.minusDays(1).atStartOfDay(zone).plusMinutes(settings.eveningAt.toLong()).toInstant().toEpochMilli(), "明天：" + pending.joinToString("；") { "${if ((it.dueText?.length ?: 0) > 10) time.moment(it.dueAt!!) else day(it.dueAt!!, zone).toString()} ${it.content}" }, pending.map { "evening:${identity(it)}" })
  }
  // Fires 72 hours after starring when the event has a dated item and none of its items was done
  // or status-changed since.
  val starReminders = events.filter { it.starred && it.starredAt != null && items.any { item -> item.eventId == it.id && item.category in setOf("待办", "约定") } && data.items.none { item -> !item.deleted && item.eventId == it.id && maxOf(item.doneAt ?: 0L, item.statusChangedAt ?: 0L) > it.starredAt!! } }.map { SubscriptionReminder("star:${it.id}:${it.starredAt}", it.starredAt!! + 72L * 3600L * 1000L, "重点三天没进展 · E${it.id} ${it.title}") }
  // Digests carry several keys, so one unsent key keeps them.
  return (dueReminders + leadReminders + eveningReminders + starReminders)
   .filter { reminder -> reminder.keys.any { !sent.has(it) } }
   .sortedBy { it.at }
 }
}
