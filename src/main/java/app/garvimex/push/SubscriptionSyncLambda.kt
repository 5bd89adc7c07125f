/*
 * Runs one sync of a push channel's subscription and returns a user-facing message as a Result. It
 * marks the channel busy, fingerprints the destination connection so stored sync state is wiped
 * when the destination changes, sends any due reminders, then selects records from a snapshot and
 * delivers them by channel kind: folder sync, webhook full send or record deltas, or per-document
 * sends. Afterwards it rewrites the channel's timer fields, comparing each against the `before`
 * snapshot taken at the start. It also stores per-day summary counts, then records diagnostics and
 * logs, and plans the next run.
 */
package app.garvimex.push

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * `manual` skips the enabled check, summary-only mode and reminder delivery; `rebuild` is passed
 * to `state.since` and turns off incremental sending.
 */
internal class SubscriptionSyncLambda(
    private val runtime: SubscriptionRuntime,
    private val id: Long,
    private val manual: Boolean,
    private val rebuild: Boolean
) {
    /**
     * Every exception except CancellationException becomes a failed Result, so callers only need
     * to check the Result.
     */
    suspend operator fun invoke(trace: PushTrace): Result<String> {
        val channel = runtime.channelById(id) ?: return Result.failure(PushFailure("通道不存在，请重新打开"))
        // Only automatic runs of a disabled channel stop here, before the busy flag is set.
        if (!manual && !channel.enabled) return Result.success("通道已停用")
        // Marks the channel busy; the `finally` block clears it on every exit path, including
        // cancellation.
        runtime.update(id, true)
        // The flag is shown as a notice once, then removed with a synchronous commit so it is not
        // reported again.
        if (runtime.prefs.getBoolean("state-reset-$id", false)) {
            trace.notices += "订阅状态损坏，已重置该通道，下次全量重推"
            runtime.prefs.edit().remove("state-reset-$id").commit()
        }
        val now = runtime.now()
        // Timer values as they were before this run; later steps compare against them to tell
        // which timers were due at start and which were changed during the run.
        val before = runtime.meta(id)
        var carry = false
        val result = try {
            val (_, target) = runtime.resolve(id) ?: throw PushFailure("通道不存在")
            val subscription = channel.subscription
            if (!runtime.hasRecords(subscription) && !subscription.summaries && !subscription.reminders) {
                throw PushFailure("请先选择要推送的内容")
            }
            val state = PushSyncState(File(runtime.directory, "$id.json"))
            // Only these connection keys feed the fingerprint, so editing other target settings
            // does not reset sync state.
            val connection = target.filterKeys { it in setOf("account", "url", "folder", "databaseId", "chatId", "to") }
            val destination = (channel.kind.name + canonical(JSONObject(connection))).sha256()
            // A new destination clears stored files, records, templates and cursors so everything
            // is sent again; keys are copied to a list first because removing entries while
            // iterating the live key iterator is unsafe.
            if (state.json.has("destination") && state.json.getString("destination") != destination) {
                state.files.keys().asSequence().toList().forEach(state.files::remove)
                state.records.keys().asSequence().toList().forEach(state.records::remove)
                state.templates.keys().asSequence().toList().forEach(state.templates::remove)
                state.json.remove("since")
                state.json.remove("temporary")
                state.json.remove("rebuilding")
            }
            state.json.put("destination", destination)
            state.save()
            val today = day(now, runtime.zone())
            var since = state.since(subscription, today, rebuild)
            // For folder rebuilds, the flag is persisted; while it stays in the state, later runs
            // are never summary-only (see below).
            if (rebuild && channel.kind == PushKind.MarkdownFolder) {
                state.json.put("rebuilding", true)
                state.save()
            }
            val summaryOnly = if (manual || state.json.optBoolean("rebuilding")) false
            else summaryWindow(before, now)
            val snapshot = runtime.source(since, subscription.lines != LinesMode.Off)
            val dueReminderAt = before.optLong("reminderAt")
            // Reminders go out only on automatic runs whose `reminderAt` is set and has passed.
            val dueReminders = !manual && dueReminderAt > 0L && dueReminderAt <= now
            val due = if (!dueReminders) emptyList() else SubscriptionReminders.candidates(
                snapshot, subscription, before.optJSONObject("reminded") ?: JSONObject(),
                runtime.reminderSettings(), runtime.zone(), now
            ).filter { it.at <= now }
            // True when reminders are due but no other timer is; e.g. reminderAt=100, now=150,
            // scheduleAt=200 gives true, while fullAt=120 would make it false.
            val reminderOnly = dueReminders && listOf("scheduleAt", "fullAt", "changeAt", "summaryAt", "batchAt")
                .none { name -> before.optLong(name).let { it > 0L && it <= now } }
            if (due.isNotEmpty()) {
                runtime.sendReminders(channel, target, due, state, now)
                // Stamps each sent reminder key with `now`; this map is what `candidates` receives
                // on the next run.
                runtime.change(id) {
                    val definitions = this
                    val reminded = definitions.optJSONObject("reminded") ?: JSONObject()
                    due.flatMap(SubscriptionReminder::keys).forEach { key -> reminded.put(key, now) }
                    definitions.put("reminded", reminded)
                }
            }
            val selected = snapshot.select(subscription, since, today, runtime.zone())
            val folder = MemoryFolder(today, runtime.zone())
            val files = if (summaryOnly) runtime.summaryFiles(selected, subscription, state, folder)
            else folder.generate(selected, subscription)
            // Record map built before sending; it sets the content count and is acknowledged into
            // state after a successful send.
            val recordsBeforeGuard = RecordDelta.records(selected, subscription)
            // Summary-only runs count just `card:` and `review:` keys; reminder-only runs skip the
            // content requirement.
            if (!reminderOnly) trace.requireContent(
                if (summaryOnly) recordsBeforeGuard.keys.count { it.startsWith("card:") || it.startsWith("review:") }
                else recordsBeforeGuard.size
            )
            val boundary = before.optLong("fullAt")
            // A due full-check boundary disables incremental sending; boundary=0 means none is
            // set.
            val incremental = subscription.incremental && !rebuild && !(boundary > 0L && boundary <= now)
            val detail = when {
                reminderOnly -> "推了 ${due.size} 条提醒"
                channel.kind == PushKind.MarkdownFolder -> {
                    val batch = runtime.transport.syncFolder(
                        target, state, files, subscription.layout == FolderLayout.ByCategory, now,
                        if (due.isNotEmpty()) 18 else 20
                    )
                    // `carry` makes the definitions step below queue a follow-up batch 30 seconds
                    // later.
                    carry = batch.more
                    batch.description
                }
                // Non-incremental, non-summary webhooks resend all documents; otherwise only
                // record differences are posted.
                channel.kind == PushKind.Webhook -> if (!summaryOnly && !incremental) {
                    runtime.sendDocuments(channel, target, selected, subscription, files, state, false, now).also {
                        RecordDelta.acknowledge(recordsBeforeGuard, state)
                    }
                } else {
                    val current = if (summaryOnly) recordsBeforeGuard.filterKeys {
                        it.startsWith("card:") || it.startsWith("review:")
                    } else recordsBeforeGuard
                    // In summary mode, `previous` is a copy holding only `card:`/`review:`
                    // entries, so other stored hashes are left alone.
                    val previous = if (summaryOnly) JSONObject().also { old ->
                        state.records.keys().asSequence().filter { it.startsWith("card:") || it.startsWith("review:") }
                            .forEach { old.put(it, state.records.get(it)) }
                    } else state.records
                    val changes = RecordDelta.changes(current, previous)
                    val count = changes.getJSONArray("changes").length()
                    // The message is sent only when something changed; `getOrThrow` turns a send
                    // failure into an exception handled below.
                    if (count > 0) runtime.transport.send(
                        channel.kind, channel.format, target,
                        PushMessage("整理结果变化", "", PushTopic.DailyMemory, null, now, memory = changes)
                    ).getOrThrow()
                    if (summaryOnly) {
                        // Old summary entries are dropped unless listed in `trace.skipped`, then
                        // each current entry is stored as the SHA-256 of its canonical JSON.
                        previous.keys().asSequence().toList().filterNot(trace.skipped::contains).forEach(state.records::remove)
                        current.forEach { state.records.put(it.key, canonical(it.value).sha256()) }
                        state.save()
                    } else RecordDelta.acknowledge(recordsBeforeGuard, state)
                    "推了 $count 条变化"
                }
                // Only Notion receives the incremental flag; Telegram and Email always get false.
                channel.kind in setOf(PushKind.Notion, PushKind.Telegram, PushKind.Email) -> {
                    runtime.sendDocuments(
                        channel, target, selected, subscription, files, state,
                        channel.kind == PushKind.Notion && incremental, now
                    )
                }
                else -> throw PushFailure("这个通道只支持摘要和提醒")
            }
            runtime.change(id) {
                val definitions = this
                // A timer is removed only if it still equals its value from `before`, so a timer
                // rescheduled during the run survives.
                listOf("changeAt", "summaryAt", "batchAt").forEach { name ->
                    if (definitions.optLong(name) == before.optLong(name)) definitions.remove(name)
                }
                // `summaryBatch` tells `summaryWindow` to keep the follow-up batch in summary
                // mode.
                if (carry) definitions.put("batchAt", runtime.now() + 30_000).put("summaryBatch", summaryOnly)
                else definitions.remove("summaryBatch")
                if (!summaryOnly && !reminderOnly) {
                    definitions.put("lastRecordsAt", now)
                    val trigger = subscription.trigger
                    // Pushes `changeAt` to at least the minimum gap from now; with minGapMinutes=5
                    // that is now+300000 ms.
                    if (definitions.has("changeAt") && trigger is RecordTrigger.OnChange) definitions.put(
                        "changeAt", maxOf(definitions.getLong("changeAt"), trigger.minGapMinutes * 60_000L + now)
                    )
                }
                val scheduleAt = before.optLong("scheduleAt")
                val trigger = subscription.trigger
                // Schedule and full-check timers advance only if they were due at the start,
                // computed from the current time in the runtime zone.
                if (scheduleAt > 0L && scheduleAt <= now && trigger is RecordTrigger.Schedule)
                    definitions.put("scheduleAt", Subscriptions.nextSchedule(trigger, ZonedDateTime.ofInstant(Instant.ofEpochMilli(runtime.now()), runtime.zone())))
                val fullAt = before.optLong("fullAt")
                val checkAt = subscription.fullCheckAt
                if (fullAt > 0L && fullAt <= now && checkAt != null)
                    definitions.put("fullAt", Subscriptions.nextSchedule(RecordTrigger.Schedule(listOf(checkAt)), ZonedDateTime.ofInstant(Instant.ofEpochMilli(runtime.now()), runtime.zone())))
            }
            val counts = state.json.optJSONObject("summaryCounts") ?: JSONObject()
            selected.cards.map { LocalDate.ofEpochDay(it.date) }
                .plus(selected.reviews.filter { it.type == "daily" }.map { LocalDate.parse(it.startDate) })
                .distinct()
                .forEach { date ->
                    val path = MemoryFolder.dailyPath(date)
                    // A date is counted only when the stored template for its daily file equals
                    // the file generated this run.
                    if (state.templates.optString(path) != files[path]) return@forEach
                    // E.g. a date with 3 cards and 1 daily review stores 4 for its daily path.
                    counts.put(
                        path,
                        selected.cards.count { LocalDate.ofEpochDay(it.date) == date } +
                            selected.reviews.count { it.type == "daily" && it.startDate == date.toString() }
                    )
                }
            state.json.put("summaryCounts", counts)
            state.save()
            runtime.reminderSchedule(channel, snapshot)
            Result.success(trace.success(detail + if (carry) "，余下文件已排队" else ""))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Keeps an exception name already on the trace instead of overwriting it.
            if (trace.exception.isEmpty()) trace.exception = error::class.java.simpleName
            Result.failure(
                PushFailure(
                    when (error) {
                        is PushFailure -> error.message ?: "同步失败"
                        else -> "同步失败，请检查网络和通道配置"
                    }
                )
            )
        } finally {
            runtime.update(id, false)
        }
        PushDiagnostics.record(runtime.prefs, channel, PushTopic.DailyMemory, result, trace)
        // Second update, after the busy flag is cleared, attaches the result.
        runtime.update(id, false, result)
        val title = if (channel.kind == PushKind.MarkdownFolder) "同步文件夹 · " else "推送订阅 · "
        runtime.log(channel, title + (result.getOrNull() ?: "失败"), result.map {})
        if (result.isSuccess) {
            // A successful manual run drops its queue entry before planning the next run.
            if (manual) runtime.queued.remove(id)
            runtime.plan(id, !manual)
        } else if (manual) {
            // A failed manual run queues a retry batch 30 seconds later.
            runtime.change(id) { put("batchAt", runtime.now() + 30_000) }
            runtime.plan(id)
        }
        return result
    }

    /**
     * Decides whether an automatic run sends only summaries. A carried summary batch returns true;
     * a pending record batch (`batchAt` without the flag) returns false. Otherwise `summaryAt`
     * must be due and no other timer may be due; e.g. summaryAt=100, now=150 and changeAt=120
     * gives false.
     */
    private fun summaryWindow(before: JSONObject, now: Long): Boolean {
        if (before.optBoolean("summaryBatch")) return true
        if (before.has("batchAt")) return false
        val summaryAt = before.optLong("summaryAt")
        if (summaryAt <= 0L || summaryAt > now) return false
        return listOf("scheduleAt", "fullAt", "changeAt", "batchAt")
            .none { name -> before.optLong(name).let { it > 0L && it <= now } }
    }
}
