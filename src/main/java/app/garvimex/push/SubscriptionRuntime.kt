/*
 * Keeps per-channel push subscription state as one JSON object per id in SharedPreferences, works
 * out the earliest due time from several timestamp keys, and passes it to the injected schedule
 * callback. Status flows mirror the stored lastPushAt, lastResult and lastError fields plus a
 * running flag. configure, changed and reminderSchedule write deadlines and then call plan.
 * scheduled runs when a scheduled wake fires: it either plans again or runs the sync under a
 * per-channel mutex. sendReminders, summaryFiles and sendDocuments build markdown file maps, send
 * them through the transport and record hashes and templates in PushSyncState.
 */
package app.garvimex.push

import android.content.SharedPreferences
import app.garvimex.digest.AppointmentReminders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap

/**
 * Clock, zone, channel lookup and persistence of scheduled wakes are injected as functions;
 * schedule receives the id, the due time and the force flag.
 */
class SubscriptionRuntime(
    internal val prefs: SharedPreferences,
    val directory: File,
    internal val channelById: (Long) -> PushChannel?,
    internal val resolve: (Long) -> Pair<PushChannel, Map<String, String>>?,
    val transport: PushTransport,
    private val schedule: (Long, Long, Boolean) -> Unit,
    val log: (PushChannel, String, Result<Unit>) -> Unit,
    internal val now: () -> Long = { System.currentTimeMillis() },
    internal val zone: () -> ZoneId = { ZoneId.systemDefault() }
) {
    // Until reassigned, these hooks return default reminder settings and an empty snapshot.
    var reminderSettings: () -> AppointmentReminders = { AppointmentReminders() }
    var source: suspend (LocalDate?, Boolean) -> PushSnapshot = { _, _ -> PushSnapshot() }
    // One mutex per channel is created lazily by run, so syncs of the same channel run one at a
    // time.
    private val gates = ConcurrentHashMap<Long, Mutex>()
    private val states = ConcurrentHashMap<Long, MutableStateFlow<PushChannelStatus>>()
    // Holds the due time last handed to schedule for each id; plan skips a non-forced call when
    // this is at or before the new deadline, so a stored 0 blocks every non-forced plan.
    val queued = ConcurrentHashMap<Long, Long>()

    // On a JSON parse error the cached state file is deleted, the stored object is reset to an
    // empty one with a state-reset flag, and an empty object is returned; check throws if commit
    // fails.
    internal fun meta(id: Long) = try {
        JSONObject(prefs.getString("subscription-$id", "{}")!!)
    } catch (error: JSONException) {
        // Corrupt metadata: drop the cached state file and start over
        File(directory, "$id.json").delete()
        check(prefs.edit().putString("subscription-$id", "{}").putBoolean("state-reset-$id", true).commit())
        JSONObject()
    }

    // Synchronized so that concurrent edits on this instance apply one after another, each
    // starting from the latest stored object before the whole object is committed back.
    @Synchronized internal fun change(id: Long, block: JSONObject.() -> Unit) {
        meta(id).apply(block).let {
            check(prefs.edit().putString("subscription-$id", it.toString()).commit())
        }
    }

    // optLong yields 0 and optString yields an empty string for missing keys, so takeIf maps
    // absent values to null; a new flow starts with running false.
    fun status(id: Long): StateFlow<PushChannelStatus> = states.getOrPut(id) {
        val values = meta(id)
        MutableStateFlow(
            PushChannelStatus(
                values.optLong("lastPushAt").takeIf { it > 0 },
                values.optString("lastResult").takeIf { it.isNotEmpty() },
                values.optString("lastError").takeIf { it.isNotEmpty() },
                false
            )
        )
    }

    // Calling status first ensures the flow exists, so getValue below cannot throw. A failure only
    // replaces lastError and keeps the previous lastPushAt and lastResult; with org.json, putting
    // a null message removes the key.
    internal fun update(id: Long, running: Boolean, result: Result<String>? = null) {
        status(id)
        if (result != null) change(id) {
            if (result.isSuccess) {
                put("lastPushAt", now())
                put("lastResult", result.getOrThrow())
                remove("lastError")
            } else put("lastError", result.exceptionOrNull()?.message)
        }
        // The stored values are reread so the flow matches what was committed, even when result is
        // null and only running changes.
        val values = meta(id)
        states.getValue(id).value = PushChannelStatus(
            values.optLong("lastPushAt").takeIf { it > 0 },
            values.optString("lastResult").takeIf { it.isNotEmpty() },
            values.optString("lastError").takeIf { it.isNotEmpty() },
            running
        )
    }

    // Keeps the current running flag and records only the result.
    fun messageResult(id: Long, result: Result<String>) =
        update(id, status(id).value.running, result)

    // Clears the state file, the stored metadata and every in-memory entry for the id; the
    // state-reset flag is left in prefs.
    fun forget(id: Long) {
        File(directory, "$id.json").delete()
        prefs.edit().remove("subscription-$id").commit()
        queued.remove(id)
        states.remove(id)
        gates.remove(id)
    }

    // reminderAt is removed first, so disabled reminders or no candidates leave no reminder
    // deadline. Otherwise the earliest candidate is clamped to now: with now 1000 and earliest
    // 400, reminderAt becomes 1000 and fires at once.
    fun reminderSchedule(channel: PushChannel, data: PushSnapshot) {
        change(channel.id) {
            remove("reminderAt")
            if (!channel.subscription.reminders) return@change
            val due = SubscriptionReminders.candidates(data, channel.subscription, optJSONObject("reminded") ?: JSONObject(), reminderSettings(), zone(), now())
                .minOfOrNull { it.at } ?: return@change
            put("reminderAt", maxOf(now(), due))
        }
        plan(channel.id)
    }

    // Does not call plan or touch the status flow; the cleared deadlines take effect at the next
    // plan.
    fun reset(id: Long) {
        File(directory, "$id.json").delete()
        change(id) { remove("batchAt"); remove("changeAt"); remove("lastPushAt") }
    }

    // Records count as present when any record kind is selected or line mode is not Off.
    internal fun hasRecords(s: PushSubscription) =
        s.records.isNotEmpty() || s.lines != LinesMode.Off

    // With fresh set, the queued time is dropped and every deadline is recomputed; otherwise
    // scheduleAt and fullAt are filled in only when missing, so existing deadlines survive.
    fun configure(channel: PushChannel, fresh: Boolean) {
        if (fresh) queued.remove(channel.id)
        val s = channel.subscription
        change(channel.id) {
            if (fresh || !has("scheduleAt")) {
                remove("scheduleAt")
                if (hasRecords(s) && s.trigger is RecordTrigger.Schedule) put(
                    "scheduleAt",
                    Subscriptions.nextSchedule(s.trigger, Instant.ofEpochMilli(now()).atZone(zone()))
                )
            }
            if (fresh || !has("fullAt")) {
                remove("fullAt")
                // A full check is planned only for incremental subscriptions that have a
                // full-check time and a non-manual trigger.
                if (hasRecords(s) && s.incremental && s.fullCheckAt != null && s.trigger !is RecordTrigger.Manual) put(
                    "fullAt",
                    Subscriptions.nextSchedule(RecordTrigger.Schedule(listOf(s.fullCheckAt)), Instant.ofEpochMilli(now()).atZone(zone()))
                )
            }
            if (fresh) {
                remove("changeAt")
                remove("summaryAt")
                // Fresh reminders are due immediately, so the first reminder check runs on the
                // next wake.
                if (s.reminders) put("reminderAt", now()) else remove("reminderAt")
            }
            if (fresh && hasRecords(s)) Subscriptions.changeAt(
                s.trigger,
                optLong("lastRecordsAt").takeIf { it > 0 },
                now()
            )?.let { put("changeAt", it) }
        }
        plan(channel.id)
    }

    // The summary path applies only when summaries are enabled; otherwise, even with summary true,
    // it falls through to the records path.
    fun changed(channel: PushChannel, summary: Boolean = false) {
        if (!channel.enabled) return
        change(channel.id) {
            if (summary && channel.subscription.summaries) put("summaryAt", now())
            else if (hasRecords(channel.subscription)) Subscriptions.changeAt(
                channel.subscription.trigger,
                optLong("lastRecordsAt").takeIf { it > 0 },
                now()
            )?.takeIf { status(channel.id).value.running || !has("changeAt") }?.let {
                // While a run is active the new change time is pushed past now, for example it 500
                // and now 1000 give 1001. When idle, an existing changeAt is kept rather than
                // moved.
                put("changeAt", if (status(channel.id).value.running) maxOf(now() + 1, it) else it)
            }
        }
        plan(channel.id)
    }

    // Gives the smallest positive value among the six deadline keys, or null when none is set.
    private fun deadline(id: Long) = meta(id)
        .run {
            listOf("scheduleAt", "fullAt", "changeAt", "summaryAt", "batchAt", "reminderAt")
                .mapNotNull { optLong(it).takeIf { value -> value > 0 } }
        }
        .minOrNull()

    // Nothing is planned for missing or disabled channels or during a run. With queued 2000, a
    // deadline of 3000 is skipped but 1500 is scheduled. If schedule throws, queued is left
    // unchanged and an error status is stored.
    internal fun plan(id: Long, force: Boolean = false) {
        val channel = channelById(id)
        if (channel == null || !channel.enabled || status(id).value.running) return
        val at = deadline(id) ?: return
        if (!force && queued[id]?.let { it <= at } == true) return
        runCatching { schedule(id, at, force); queued[id] = at }
            .onFailure {
                update(
                    id,
                    false,
                    Result.failure(PushFailure("调度保存失败，请重试"))
                )
            }
    }

    // queued is cleared first so that the forced plan below can reschedule. With no deadline, the
    // MAX_VALUE fallback takes the replan branch, where plan returns early.
    suspend fun scheduled(id: Long): Boolean {
        queued.remove(id)
        val channel = channelById(id)
        if (channel == null || !channel.enabled) return false
        if ((deadline(id) ?: Long.MAX_VALUE) > now()) {
            plan(id, true)
            return false
        }
        // Returns true when the run failed; queued is then set to 0, which blocks non-forced
        // planning until it is cleared.
        return run(id, manual = false).isFailure.also { if (it) queued[id] = 0 }
    }

    suspend fun run(id: Long, rebuild: Boolean = false, manual: Boolean = true): Result<String> =
        withContext(Dispatchers.IO) {
            // IO dispatch plus the per-channel mutex serializes runs of one channel while other
            // channels proceed.
            gates.getOrPut(id) { Mutex() }.withLock {
                PushTrace.run { SubscriptionSyncLambda(this@SubscriptionRuntime, id, manual, rebuild)(it) }
            }
        }
    internal suspend fun sendReminders(
        channel: PushChannel,
        values: Map<String, String>,
        reminders: List<SubscriptionReminder>,
        state: PushSyncState,
        at: Long
    ) {
        // For folder and Notion channels the reminders are written into the daily file for the day
        // of at, which starts from the saved templates.
        if (channel.kind == PushKind.MarkdownFolder || channel.kind == PushKind.Notion) {
            val body = reminders.joinToString("\n") { "- ${it.text}" }
            val date = day(at, zone())
            val weekly = channel.subscription.layout == FolderLayout.ByCategory
            val files = state.templates.keys().asSequence().associateWith { state.templates.getString(it) }.toMutableMap<String, String>()
            val path = MemoryFolder.dailyPath(date)
            val old = files[path] ?: MemoryFolder.card("每日记录", date.toString(), "提醒", "$date · 提醒", reminders.size, "")
            // Everything after the reminder marker is replaced, so a second call on the same day
            // overwrites the section rather than appending to it; a missing daily file is built as
            // a new card.
            val base = old.substringBefore("<!-- garvimex:reminders -->").trimEnd()
            files[path] = "$base\n\n<!-- garvimex:reminders -->\n## 提醒\n$body\n"
            if (channel.kind == PushKind.MarkdownFolder) {
                // A README is generated from an empty snapshot only when the templates lack one.
                if (!files.containsKey("README.md")) {
                    files["README.md"] = MemoryFolder(date, zone()).generate(PushSnapshot(), channel.subscription).getValue("README.md")
                }
                transport.syncFolder(values, state, files, weekly, at)
                return
            }
            // incremental is true, so only daily documents whose hash changed are sent.
            sendDocuments(channel, values, PushSnapshot(), channel.subscription, files, state, true, at)
            return
        }
        // Each reminder is sent separately and getOrThrow stops at the first failure. Keys are
        // stored in reminded after each success, so earlier sends are remembered even if a later
        // one fails.
        reminders.forEach { reminder ->
            transport.send(
                channel.kind,
                channel.format,
                values,
                PushMessage("待办提醒", reminder.text, PushTopic.TodoReminder, null, at)
            ).getOrThrow()
            change(channel.id) {
                (optJSONObject("reminded") ?: JSONObject()).also { value ->
                    reminder.keys.forEach { value.put(it, at) }
                    put("reminded", value)
                }
            }
        }
    }

    internal fun summaryFiles(data: PushSnapshot, s: PushSubscription, state: PushSyncState, generator: MemoryFolder): Map<String, String> {
        // Generates with all records stripped, so only card and review summary content comes from
        // the generator.
        val fresh = generator.generate(
            data.copy(events = emptyList(), items = emptyList(), lines = emptyList()),
            s.copy(records = emptySet(), lines = LinesMode.Off)
        )
        val files = state.templates.keys().asSequence().associateWith { state.templates.getString(it) }.toMutableMap<String, String>()
        val nativeFiles = fresh.filterKeys { it.startsWith("daily/") || it.startsWith("weekly/") }
        // Returns an empty string when the start marker is missing and runs to the end of the text
        // when the end marker is missing.
        fun section(text: String, name: String) = text
            .substringAfter("<!-- garvimex:$name:start -->", "")
            .substringBefore("<!-- garvimex:$name:end -->")
        nativeFiles.forEach { (path, text) ->
            val old = files[path]
            // New daily files and non-daily files such as weekly ones are overwritten whole.
            if (old == null || !path.startsWith("daily/")) {
                files[path] = text
                return@forEach
            }
            var next: String = old
            listOf("reviews", "cards").forEach { name ->
                val start = "<!-- garvimex:$name:start -->"
                val end = "<!-- garvimex:$name:end -->"
                // If the old text lacks the start marker, substringBefore keeps the whole text and
                // the new section is appended at its end.
                next = next.substringBefore(start) + start +
                    section(text, name) + end +
                    next.substringAfter(end, "")
            }
            val date = path.substringAfterLast('/').take(10)
            // Swap the previously counted summary entries for the current ones
            val currentCount = Regex("(?m)^条数: ([0-9]+)$").find(next)
                ?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // Example: a header of 8, a stored native count of 3 and 5 source entries give 8 − 3 +
            // 5 = 10, clamped at 0. Every matching count line is replaced.
            val nativeCount = state.json.optJSONObject("summaryCounts")?.optInt(path) ?: 0
            val sourceCount = (data.cards.count { LocalDate.ofEpochDay(it.date).toString() == date } +
                data.reviews.count { it.type == "daily" && it.startDate == date })
            next = next.replace(
                Regex("(?m)^条数: [0-9]+$"),
                "条数: ${(currentCount - nativeCount + sourceCount).coerceAtLeast(0)}"
            )
            files[path] = next
        }
        if (!files.containsKey("README.md")) files["README.md"] = fresh.getValue("README.md")
        return files
    }

    internal suspend fun sendDocuments(
        channel: PushChannel,
        values: Map<String, String>,
        data: PushSnapshot,
        s: PushSubscription,
        files: Map<String, String>,
        state: PushSyncState,
        incremental: Boolean,
        at: Long
    ): String {
        // Daily files are sorted by path. A weekly file is appended to the daily document of each
        // non-daily review's start date, creating a one-entry card if that day has none.
        val documents = files.filterKeys { it.startsWith("daily/") }.toSortedMap()
        data.reviews.filter { it.type != "daily" }.forEach { row ->
            val date = LocalDate.parse(row.startDate)
            val day = MemoryFolder.dailyPath(date)
            files[MemoryFolder.weekPath(date)]?.let {
                documents[day] = (documents[day] ?: MemoryFolder.card("每日记录", date.toString(), "每周回顾", "${date} · 每周回顾", 1, "")) + "\n$it"
            }
        }
        val placeholders = mutableSetOf<String>()
        // Days saved earlier but absent now get an empty placeholder card, but only when the
        // current trace reports no skipped entries or there is no trace.
        if (channel.kind == PushKind.Webhook) {
            state.files.keys().asSequence()
                .filter { PushTrace.current()?.skipped.isNullOrEmpty() && it.startsWith("daily/") && it !in documents }
                .toList()
                .forEach { old ->
                    placeholders += old
                    documents[old] = MemoryFolder.card(
                        "每日记录",
                        old.substringAfterLast('/').take(10),
                        "已删除或移出范围",
                        "当天已无记录",
                        0,
                        ""
                    )
                }
        }
        var count = 0
        documents.forEach { (path, base) ->
            val date = path.substringAfterLast('/').take(10)
            val daily = LocalDate.parse(date)
            val transcriptPath = MemoryFolder.transcriptPath(daily)
            val transcript = files[transcriptPath].orEmpty()
            // The hash covers the document and its transcript, so a change to either one resends
            // the day; with incremental set, an unchanged hash skips the day and it is not
            // counted.
            val document = base + transcript.let { if (it.isEmpty()) "" else "\n$it" }
            val sourceHash = document.sha256()
            if (!incremental || state.files.optJSONObject(path)?.optString("sourceHash") != sourceHash) {
                // Records are matched to the day by startDate, then date, then the start or at
                // timestamp converted to a day in the zone.
                val records = RecordDelta.records(data, s)
                    .filterValues {
                        when {
                            it.has("startDate") -> it.getString("startDate") == date
                            it.has("date") -> it.getString("date") == date
                            else -> day(it.optLong("start", it.optLong("at")), zone()).toString() == date
                        }
                    }
                val memoryDocument = JSONObject()
                    .put("type", "daily_memory")
                    .put("version", 1)
                    .put("app", "garvimex")
                    .put("date", date)
                    .put("generatedAt", at)
                    .put("markdown", document.replace("{{RESOUND_UPDATED}}", MemoryFolder.updatedText(at)))
                    .put("data", JSONObject().apply {
                        // Lines are left out when line mode is Off; review holds the first review
                        // record or JSON null.
                        listOf("event" to "events", "item" to "items", "card" to "cards", "review" to "reviews", "line" to "lines").forEach { (kind, key) ->
                            if (kind != "line" || s.lines != LinesMode.Off) put(key, JSONArray(records.filterKeys { it.startsWith("$kind:") }.values.toList()))
                        }
                        put("review", records.filterKeys { it.startsWith("review:") }.values.firstOrNull() ?: JSONObject.NULL)
                    })
                transport.send(channel.kind, channel.format, values, PushMessage(
                    "每日记忆文档 · $date",
                    "$date 的记忆文档",
                    PushTopic.DailyMemory,
                    null,
                    at,
                    memory = memoryDocument
                )).getOrThrow()
                // State is saved after each sent day, so progress persists if a later send throws.
                state.files.put(
                    path,
                    JSONObject().put("sourceHash", sourceHash)
                )
                state.templates.put(path, files[path] ?: base)
                files.filterKeys { it.startsWith("weekly/") }.forEach { (record, source) -> state.templates.put(record, source) }
                if (transcript.isNotEmpty()) state.templates.put(transcriptPath, transcript)
                // Placeholder days are removed from state after being sent once, so the next run
                // does not send them again.
                if (channel.kind == PushKind.Webhook && path in placeholders) {
                    state.files.remove(path)
                    state.templates.remove(path)
                }
                state.save()
                count++
            }
        }
        // Notion days missing from the current documents are deleted under the same skipped-entry
        // condition, and each deletion is counted.
        if (channel.kind == PushKind.Notion) {
            state.files.keys().asSequence()
                .filter { PushTrace.current()?.skipped.isNullOrEmpty() && it.startsWith("daily/") && it !in documents }
                .toList()
                .forEach { old ->
                    transport.deleteNotionDay(values, old.substringAfterLast('/').take(10))
                    state.files.remove(old)
                    state.templates.remove(old)
                    state.save()
                    count++
                }
        }
        // The count covers days sent plus days deleted.
        return "更新 $count 天的文档"
    }
}
