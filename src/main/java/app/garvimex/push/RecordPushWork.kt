/*
 * Defines a WorkManager worker that retries until a channel's subscription record is no longer
 * scheduled, and a setup function that connects push channels to the database, backup state and
 * reminder settings. attachSubscriptions first assigns the providers for credentials, account,
 * snapshots and reminder settings, then builds PhoneReminders on the same snapshot source. It then
 * starts two IO coroutines that share a deferred: the second restores subscriptions and completes
 * it, which releases the first. After that, both reminder-setting changes and database table
 * changes lead to recordsChanged followed by a reminder refresh.
 */
package app.garvimex.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import app.garvimex.backup.AndroidBackupRepository
import app.garvimex.data.CaptureDatabase
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Handles a subscription-record push for one channel.
 *
 * Retries while the subscription for the channel is still scheduled, or
 * while push channels are not yet available; succeeds otherwise.
 */
class RecordPushWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing "channelId" input gives -1, which is passed to scheduled unchanged.
        val localChannelId = inputData.getLong("channelId", -1)
        val channels = AppGraph.push as? AndroidPushChannels ?: return Result.retry()

        val pending = channels.subscriptions.scheduled(localChannelId)
        if (pending) return Result.retry()
        return Result.success()
    }
}

fun attachSubscriptions(
    channels: AndroidPushChannels,
    context: Context,
    database: CaptureDatabase,
    backup: AndroidBackupRepository,
    scope: CoroutineScope,
) = channels.run {
    linkedCredentials = { backup.pushCredentials() }
    // The account is emitted only while the backup state has a password, and null otherwise;
    // distinctUntilChanged drops repeated equal values.
    linkedAccount = backup.state.map { if (it.hasPassword) it.account else null }.distinctUntilChanged()
    // Without a date the snapshot starts at Long.MIN_VALUE, i.e. has no lower bound.
    subscriptions.source = { onlyOn, upcomingOnly -> database.push().snapshot(onlyOn?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: Long.MIN_VALUE, upcomingOnly) }
    subscriptions.reminderSettings = { AppGraph.memory.appointmentReminders.value }
    phoneReminders = PhoneReminders(
        prefs = context.getSharedPreferences("phone-reminders", Context.MODE_PRIVATE),
        source = { subscriptions.source(null, false) },
        settings = subscriptions.reminderSettings,
        notifier = LocalNotifier(context, "todo-reminder-2"),
        schedule = { id, overdue -> schedulePhoneReminder(context, id, overdue) },
        strongNotifier = StrongReminderNotifier(context),
        onRefresh = { snapshot -> StrongReminders.sweep(context, snapshot) },
    )
    // Completed only after restoreSubscriptions returns, so the settings collector below cannot
    // refresh before restoration.
    val restored = CompletableDeferred<Unit>()
    scope.launch(Dispatchers.IO) {
        restored.await()
        AppGraph.memory.appointmentReminders.collect { enabled ->
            recordsChanged()
            phoneReminders?.refresh()
        }
    }
    scope.launch(Dispatchers.IO) {
        restoreSubscriptions()
        restored.complete(Unit)
        // Any write to these five tables emits, and debounce(1000) waits for 1000 ms of quiet, so
        // three writes 200 ms apart give one refresh.
        database.invalidationTracker.createFlow(
            "memory_events",
            "memory_items",
            "transcript_lines",
            "skill_cards",
            "reviews",
        ).debounce(1000).collect {
            recordsChanged()
            phoneReminders?.refresh()
        }
    }
}
