/*
 * Stores push channel settings as a JSON array in SharedPreferences, and keeps secret field values
 * out of that array by storing random reference ids that point into a separate secret store. A
 * MutableStateFlow of public channel views is replaced only after each committed write. A
 * SubscriptionRuntime built from the same prefs drives scheduled and manual syncs per channel.
 * Sends go through attempt, which resolves the channel and its decrypted values, calls the
 * transport and records a redacted log entry. deliver also saves a failed message in the outbox
 * preferences and passes its job id to the retry enqueue callback.
 */
package app.garvimex.push

import android.content.Context
import android.content.SharedPreferences
import app.garvimex.digest.SecretStore
import app.garvimex.recordings.RecordingAudioPush
import app.garvimex.review.DailyReview
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every collaborator comes in as a parameter, so storage, secrets, transport and schedulers can be
 * replaced. The defaults give a fresh temp state directory on each construction and subscription
 * scheduling callbacks that do nothing.
 */
class AndroidPushChannels(
    private val prefs: SharedPreferences,
    internal val outbox: SharedPreferences,
    private val secrets: PushSecrets,
    private val transport: PushTransport,
    private val enqueue: (String) -> Unit,
    private val latestReview: suspend () -> DailyReview? = { null },
    stateDirectory: File = File(System.getProperty("java.io.tmpdir"), "push-${UUID.randomUUID()}"),
    private val enqueueSubscription: (Long, Long, Boolean) -> Unit = { _, _, _ -> },
    private val cancelSubscription: (Long) -> Unit = {},
) : PushChannels {
    // The Android constructor wires two separate preference files, one for channels and logs and
    // one for the retry outbox. It adds a SecretStore-backed PushSecrets and builds the scheduler
    // objects from the context on each callback invocation.
    constructor(context: Context, latestReview: suspend () -> DailyReview? = { null }) : this(
        context.getSharedPreferences("push", Context.MODE_PRIVATE),
        context.getSharedPreferences(
            "push-retries",
            Context.MODE_PRIVATE,
        ),
        object : PushSecrets {
            // One SecretStore is created per PushSecrets object, and each method forwards the
            // reference id unchanged.
            private val store = SecretStore(context, "push-secrets", "garvimex-push-aes-v1")

            override fun read(ref: String) = store.read(ref)

            override fun write(
                ref: String,
                value: String,
            ) = store.write(ref, value)

            override fun remove(ref: String) = store.remove(ref)
        },
        PushTransport(),
        { PushRetryScheduler(context).enqueue(it) },
        latestReview,
        File(context.filesDir, "push-state"),
        { id, started, scheduled ->
            RecordPushScheduler(context).enqueue(id, started, scheduled)
        },
        { RecordPushScheduler(context).cancel(it) },
    )
    // The initial value comes from readChannels during construction, so legacy rows may be
    // migrated and committed here, and a failed commit throws from the constructor.
    private val mutableChannels = MutableStateFlow(readChannels().map(::publicChannel))
    override val channels = mutableChannels.asStateFlow()
    // Logs are kept newest first. After each record the whole list is re-read from prefs rather
    // than patched.
    private val mutableLogs = MutableStateFlow(readLogs())
    // The hooks below are assigned after construction. Until then, audio status falls back to
    // zeros and memoryDocument returns null, which makes attempt report success without sending.
    // linkedCredentials also returns null, which makes linked-account saves and resolves fail.
    internal var audioPush: RecordingAudioPush? = null
    internal var phoneReminders: PhoneReminders? = null
    internal var memoryDocument: suspend (LocalDate, Boolean, Boolean) -> PushMessage? =
        { _, _, _ -> null }
    internal var linkedCredentials: () -> Map<String, String>? = { null }
    internal var linkedAccount: Flow<String?> = flowOf(null)
    // Shares prefs with this class and looks channels up through the public flow at call time, so
    // it always sees the last persisted state. Its log callback records a DailyMemory-topic entry
    // with an empty body and no values to redact.
    internal val subscriptions =
        SubscriptionRuntime(
            prefs,
            stateDirectory,
            channelById = { id -> channels.value.firstOrNull { it.id == id } },
            resolve = subscriptionLookup(this),
            transport = transport,
            schedule = enqueueSubscription,
            log = { channel, label, result ->
                record(
                    channel,
                    PushMessage(label, "", PushTopic.DailyMemory, null, System.currentTimeMillis()),
                    result,
                    emptyList(),
                )
            },
        )

    override val linkedNutstoreAccount: Flow<String?> get() = linkedAccount

    // When no audio push is attached, returns a single zeroed status instead of an empty flow.
    override fun audioStatus(id: Long): Flow<AudioPushStatus> =
        audioPush?.status(id) ?: flowOf(AudioPushStatus(0, 0, 0L, null, null, null))

    internal fun resolveAudio(id: Long) = resolve(id)

    internal fun recordAudio(
        channel: PushChannel,
        count: Int,
    ) = record(
        channel,
        PushMessage("" + count + "", "", null, null, System.currentTimeMillis()),
        Result.success(Unit),
        emptyList(),
    )

    // Because new entries are prepended, take(limit) keeps the most recent entries, applied again
    // on every emission.
    override fun logs(limit: Int) = mutableLogs.map { it.take(limit) }

    override fun fields(kind: PushKind) = PushFields.fields(kind)

    // The positional Boolean flags are interpreted by PushCapabilities. The order of each format
    // set matters because saveLocked falls back to formats.first(), so a Notion or MarkdownFolder
    // channel always ends up with Markdown.
    override fun capabilities(kind: PushKind) =
        when (kind) {
            PushKind.PushPlus, PushKind.WeCom, PushKind.ServerChan, PushKind.Feishu, PushKind.DingTalk ->
                PushCapabilities(false, false, false, setOf(PushFormat.Text, PushFormat.Markdown))
            PushKind.Telegram, PushKind.Email ->
                PushCapabilities(true, false, false, setOf(PushFormat.Text, PushFormat.Markdown))
            PushKind.Notion ->
                PushCapabilities(true, true, false, setOf(PushFormat.Markdown))
            PushKind.MarkdownFolder ->
                PushCapabilities(true, true, true, setOf(PushFormat.Markdown), true)
            PushKind.Webhook -> PushCapabilities(true, true, false, PushFormat.entries.toSet())
        }

    override suspend fun saveWithSubscription(
        id: Long?,
        kind: PushKind,
        name: String,
        values: Map<String, String>,
        subscription: PushSubscription,
        format: PushFormat,
        useLinkedNutstore: Boolean,
    ) = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because saving commits preferences synchronously and reads
        // secrets.
        saveWithSubscriptionResult(subscription, id, kind, name, values, format, useLinkedNutstore)
    }

    // Both pushNow and rebuild delegate to the subscription runtime; only the rebuild flag
    // differs.
    override suspend fun pushNow(id: Long) = subscriptions.run(id)

    override suspend fun rebuild(id: Long) = subscriptions.run(id, rebuild = true)

    override fun status(id: Long) = subscriptions.status(id)

    internal suspend fun recordsChanged() {
        // The reminder source is built at most once, and only when some enabled channel subscribes
        // to reminders. It is then shared by every channel's reminderSchedule call.
        val source = channels.value.takeIf { it.any { channel -> channel.enabled && channel.subscription.reminders } }
            ?.let { subscriptions.source(null, false) }
        // Every channel, enabled or not, is told about the change; the runtime decides what to do
        // with it.
        channels.value.forEach { channel ->
            subscriptions.changed(channel)
            source?.let { subscriptions.reminderSchedule(channel, it) }
        }
    }

    // Reconfigures every stored channel with fresh = false, unlike saves and enable toggles, which
    // pass fresh = true.
    internal fun restoreSubscriptions() {
        channels.value.forEach { subscriptions.configure(it, fresh = false) }
    }

    // The five listed kinds accept every topic; all other kinds get every topic except
    // DailyMemory.
    override fun topics(kind: PushKind) =
        if (kind in setOf(
                PushKind.Webhook,
                PushKind.Email,
                PushKind.Notion,
                PushKind.Telegram,
                PushKind.MarkdownFolder,
            )
        ) {
            PushTopic.entries.toSet()
        } else { PushTopic.entries.toSet() - PushTopic.DailyMemory }

    // A missing key parses as an empty array, so a first run sees no channels and no logs.
    private fun array(key: String) = JSONArray(prefs.getString(key, "[]"))

    // Parses a new set of mutable JSONObjects on each call. Callers such as setEnabled edit these
    // in place and then persist them.
    private fun readChannels(): List<JSONObject> {
        val rows =
            array("channels").let { a ->
                List(a.length()) {
                    a.getJSONObject(
                        it,
                    )
                }
            }
        // Rows stored before subscriptions existed are migrated in place and written back.
        var migrated = false
        rows.forEach { row ->
            if (!row.has("subscription")) {
                // A legacy row's topics and memoryWithLines flag are turned into a subscription,
                // which is then tightened to the kind's capabilities. The legacy fields are
                // rewritten from that result so both views agree, and the linked-account flag is
                // forced off.
                val subscription =
                    Subscriptions.migrate(
                        row.getJSONArray("topics").strings().map(PushTopic::valueOf).toSet(),
                        row.optBoolean("memoryWithLines"),
                    ).let { value ->
                        Subscriptions.tighten(value, capabilities(PushKind.valueOf(row.getString("kind"))))
                    }
                row.put("subscription", Subscriptions.json(subscription))
                    .put("topics", JSONArray(Subscriptions.topics(subscription).map(PushTopic::name)))
                    .put("memoryWithLines", subscription.lines != LinesMode.Off)
                    .put("useLinkedNutstore", false)
                migrated = true
            }
        }
        // commit is synchronous. A failed write throws IllegalStateException, which the public
        // callers turn into a generic PushFailure.
        if (migrated && !prefs.edit().putString("channels", JSONArray(rows).toString()).commit()) {
            throw IllegalStateException("Check failed.")
        }
        return rows
    }

    // Unknown or missing topic names become null instead of throwing. A JSON null error stays null
    // rather than the string form of null.
    private fun readLogs() =
        array("logs").let { a ->
            List(a.length()) {
                a.getJSONObject(
                    it,
                ).run {
                    PushLog(
                        getLong(""),
                        getLong("channelId"),
                        getString("channelName"),
                        getLong(""),
                        optString("topic").let { topic -> PushTopic.entries.find { it.name == topic } },
                        getString("title"),
                        getBoolean(""),
                        if (isNull("error")) null else getString("error"),
                    )
                }
            }
        }

    // Builds the view exposed through channels and never includes secret values. Secrets are only
    // checked for being non-blank, a failed secret read counts as missing, and plain values that
    // are empty are dropped from plainValues.
    private fun publicChannel(row: JSONObject): PushChannel {
        val secretRefs = row.getJSONObject("secrets")
        return PushChannel(
            row.getLong(""),
            kind = PushKind.valueOf(row.getString("kind")),
            name = row.getString("name"),
            enabled = row.getBoolean("enabled"),
            topics = row.getJSONArray("topics").strings().map(PushTopic::valueOf).toSet(),
            format = PushFormat.valueOf(row.getString("format")),
            summary =
                if (row.optBoolean("useLinkedNutstore")) {
                    "使用数据备份中的坚果云"
                } else {
                    fields(PushKind.valueOf(row.getString("kind"))).filter { it.secret }.joinToString("") {
                        it.label +
                            " " +
                            (
                                if (runCatching {
                                        secrets.read(secretRefs.optString(it.key)).orEmpty().isNotBlank()
                                    }.getOrDefault(
                                        false,
                                    )
                                ) {
                                    ""
                                } else {
                                    ""
                                }
                            )
                    }
                },
            memoryWithLines = row.optBoolean("memoryWithLines", false),
            subscription = Subscriptions.read(row.getJSONObject("subscription")),
            useLinkedNutstore = row.optBoolean("useLinkedNutstore"),
            plainValues =
                fields(PushKind.valueOf(row.getString("kind"))).filter { !it.secret }
                    .associate { it.key to row.getJSONObject("values").optString(it.key) }.filterValues(String::isNotEmpty),
        )
    }

    // Returns a value for every field of the kind, with secrets decrypted. A field with no ref or
    // a failed read yields an empty string. For a linked MarkdownFolder channel, the linked
    // credentials overwrite the stored fields, and missing credentials throw PushFailure.
    private fun values(row: JSONObject): MutableMap<String, String> {
        val kind = PushKind.valueOf(row.getString("kind"))
        return fields(kind).associate {
            val value =
                if (it.secret) {
                    row.getJSONObject("secrets").optString(it.key).let { ref -> if (ref.isEmpty()) "" else runCatching { secrets.read(ref).orEmpty() }.getOrDefault("") }
                } else {
                    row.getJSONObject("values").optString(it.key)
                }
            it.key to value
        }.toMutableMap().also { current ->
            if (kind == PushKind.MarkdownFolder && row.optBoolean("useLinkedNutstore")) {
                current += linkedCredentials() ?: throw PushFailure("先在数据备份里连接坚果云，或改为单独配置")
            }
        }
    }

    // Commits first and publishes second, so the flow never shows rows that failed to store.
    private fun persist(rows: List<JSONObject>) {
        if (!prefs.edit().putString(
                "channels",
                JSONArray(rows).toString(),
            ).commit()
        ) {
            throw IllegalStateException("Check failed.")
        }
        mutableChannels.value = rows.map(::publicChannel)
    }

    override suspend fun save(
        id: Long?,
        kind: PushKind,
        name: String,
        values: Map<String, String>,
        topics: Set<PushTopic>,
        format: PushFormat,
        memoryWithLines: Boolean,
    ) = withContext(Dispatchers.IO) {
        // save is the older entry point: it passes topics and memoryWithLines, and saveLocked
        // derives the subscription from them.
        saveLocked(id, kind, name, values, topics, format, memoryWithLines)
    }

    // Shares the instance monitor with setEnabled, delete, resolve and record. record is called
    // from inside, which works because the lock is reentrant.
    @Synchronized
    internal fun saveLocked(
        id: Long?,
        kind: PushKind,
        name: String,
        values: Map<String, String>,
        topics: Set<PushTopic>,
        format: PushFormat,
        memoryWithLines: Boolean,
        subscription: PushSubscription? = null,
        useLinkedNutstore: Boolean = false,
    ): Result<Long> {
        // Holds the refs of secrets written by this call so they can be removed if the save fails
        // before the rows are committed.
        val created = mutableListOf<String>()
        var persisted = false
        return try {
            val rows = readChannels()
            // Editing is refused while the channel's sync is running, so a sync never sees its
            // settings change midway.
            if (id != null && subscriptions.status(id).value.running) throw PushFailure("正在同步，请完成后再修改")
            val old = id?.let { value -> rows.find { it.getLong("") == value } ?: throw PushFailure("通道不存在，请重新打开") }
            if (name.isBlank()) throw PushFailure("请填写通道名称")
            // Old values are reused only when the kind is unchanged and the old row was not
            // linked. Otherwise a blank secret input stays blank.
            val previous =
                old
                    ?.takeIf { it.getString("kind") == kind.name && !it.optBoolean("useLinkedNutstore") }
                    ?.let(::values)
                    .orEmpty()
            // Input is trimmed. A blank secret keeps its previous value, while a blank plain field
            // is stored blank. For example, re-saving with an empty password box keeps the stored
            // password, but clearing a plain folder field clears it.
            val editable =
                fields(kind).associate { field ->
                    field.key to
                        ((values[field.key] ?: "").trim()
                            .takeIf { it.isNotEmpty() || !field.secret } ?: previous[field.key].orEmpty())
                }
            // Linked credentials are merged on top of the typed values only for MarkdownFolder, so
            // validation sees the account that will actually be used.
            val effective =
                if (useLinkedNutstore && kind == PushKind.MarkdownFolder) {
                    editable + (
                        linkedCredentials()
                            ?: throw PushFailure("先在数据备份里连接坚果云，或改为单独配置")
                    )
                } else {
                    editable
                }.toMutableMap()
            // Missing folder and url values get defaults. Then another MarkdownFolder channel with
            // the same account, compared trimmed and lowercased, and the exact same folder is
            // rejected. For example, "ABC" and " abc " with one folder conflict. Rows whose values
            // cannot be read are skipped.
            if (kind == PushKind.MarkdownFolder) {
                if (effective["folder"].isNullOrBlank()) effective["folder"] = "Garvimex-Memory"
                if (effective["url"].isNullOrBlank()) effective["url"] = "https://dav.jianguoyun.com/dav/"
                rows.filterNot { it.getLong("") == id }.forEach { row ->
                    if (row.getString("kind") != kind.name) return@forEach
                    if (
                        runCatching {
                            val current = values(row)
                            current["account"].orEmpty().trim()
                                .lowercase() == effective["account"].orEmpty().trim()
                                .lowercase() &&
                                current["folder"] == effective["folder"]
                        }.getOrDefault(false)
                    ) {
                        throw PushFailure("这个文件夹已经给“${row.getString("name")}”通道用了，换个名字")
                    }
                }
            }
            // Validation runs on the effective map, so it includes defaults and linked
            // credentials.
            PushFields.validate(
                kind,
                effective,
            )
            // An explicit subscription wins; otherwise one is built from the legacy arguments and
            // tightened to the kind's capabilities.
            val resolvedSubscription =
                subscription ?: Subscriptions.migrate(topics, memoryWithLines)
                    .let { value -> Subscriptions.tighten(value, capabilities(kind)) }
            // A new id is the larger of the current time and the highest existing id plus one. If
            // the largest id is 1000 and the clock reads 900, the new id is 1001, so ids stay
            // unique even if the clock goes back.
            val chosenId =
                id ?: max(System.currentTimeMillis(), (rows.maxOfOrNull { it.getLong("") } ?: 0L) + 1)
            val publicValues = JSONObject()
            val secretRefs = JSONObject()
            // A linked folder channel stores account, password and url as empty, so they come from
            // the link each time values runs. Every non-empty secret gets a new random ref on each
            // save, and empty secrets get no ref at all.
            fields(kind).forEach { field ->
                val current =
                    if (useLinkedNutstore && kind == PushKind.MarkdownFolder && field.key in setOf("account", "password", "url")) {
                        ""
                    } else {
                        effective.getValue(
                            field.key,
                        )
                    }
                when {
                    field.secret && current.isNotEmpty() -> {
                        val ref = UUID.randomUUID().toString().also(created::add)
                        secrets.write(ref, current)
                        secretRefs.put(field.key, ref)
                    }
                    !field.secret -> publicValues.put(field.key, current)
                }
            }
            // The name is redacted against the typed values so a pasted secret is not stored in
            // it. The enabled flag is carried over from the old row (new channels start enabled),
            // and an unsupported format is replaced by the kind's first format.
            val updated =
                JSONObject().put("", chosenId).put("kind", kind.name)
                    .put("name", redact(name.trim(), sensitiveValues(editable)))
                    .put("enabled", old?.getBoolean("enabled") ?: true)
                    .put("topics", JSONArray(Subscriptions.topics(resolvedSubscription).map(PushTopic::name)))
                    .put("memoryWithLines", resolvedSubscription.lines != LinesMode.Off)
                    .put("subscription", Subscriptions.json(resolvedSubscription))
                    .put("useLinkedNutstore", useLinkedNutstore && kind == PushKind.MarkdownFolder)
                    .put("format", (format.takeIf { it in capabilities(kind).formats } ?: capabilities(kind).formats.first()).name)
                    .put("values", publicValues)
                    .put("secrets", secretRefs)
            // The edited row is removed and appended, so a saved channel moves to the end of the
            // list.
            val next = rows.filterNot { it.getLong("") == chosenId } + updated
            persist(next)
            persisted = true
            // The old refs are removed only after the commit, because every save writes new refs.
            // Sync state is reset only when the kind, the public values or the linked flag
            // changed.
            old?.let { previous ->
                removeSecrets(previous)
                if (previous.getString("kind") != kind.name ||
                    canonical(previous.getJSONObject("values")) !=
                    canonical(publicValues) ||
                        previous.optBoolean("useLinkedNutstore") != (useLinkedNutstore && kind == PushKind.MarkdownFolder)
                ) {
                    subscriptions.reset(chosenId)
                }
            }
            // Any pending schedule is cancelled before the channel is reconfigured from the stored
            // row.
            cancelSubscription(chosenId)
            subscriptions.configure(publicChannel(updated), fresh = true)
            Result.success(chosenId)
        } catch (error: PushFailure) {
            // Secrets written for a save that never reached storage are dropped again.
            if (!persisted) {
                created.forEach { runCatching { secrets.remove(it) } }
            }
            Result.failure(error)
        } catch (_: Exception) {
            if (!persisted) {
                created.forEach { runCatching { secrets.remove(it) } }
            }
            Result.failure(PushFailure(""))
        }
    }

    // Each ref is removed on its own, so one failing removal does not stop the rest.
    private fun removeSecrets(row: JSONObject) =
        row.getJSONObject("secrets").let { refs ->
            refs.keys().forEach { key ->
                runCatching {
                    secrets.remove(
                        refs.getString(
                            key,
                        ),
                    )
                }
            }
        }

    // Relies on readChannels returning mutable objects. An unknown id re-persists the rows
    // unchanged, and any failure becomes a generic PushFailure.
    @Synchronized
    override fun setEnabled(
        id: Long,
        enabled: Boolean,
    ) {
        try {
            val rows = readChannels().onEach { if (it.getLong("") == id) it.put("enabled", enabled) }
            persist(rows)
            // Enabling reconfigures from the flow, which persist has already updated. Disabling
            // only cancels scheduling and keeps the sync state.
            if (enabled) {
                channels.value.find { it.id == id }?.let { subscriptions.configure(it, fresh = true) }
            } else {
                cancelSubscription(id)
            }
        } catch (_: Exception) {
            throw PushFailure("")
        }
    }

    // The stored rows are updated first, then scheduling and runtime state are cleared, then the
    // secrets are removed.
    @Synchronized
    override fun delete(id: Long) {
        try {
            val rows = readChannels()
            if (subscriptions.status(id).value.running) throw PushFailure("正在同步，请完成后再删除通道")
            persist(rows.filterNot { it.getLong("") == id })
            cancelSubscription(id)
            subscriptions.forget(id)
            rows.find { it.getLong("") == id }?.let(
                ::removeSecrets,
            )
            // Outbox jobs for this channel are removed, so queued retries find no job. Entries
            // that do not parse as JSON with a channelId are left in place.
            outbox.all.filter { (_, value) -> runCatching { JSONObject(value as String).getLong("channelId") == id }.getOrDefault(false) }.keys.forEach {
                outbox.edit().remove(it).commit()
            }
        } catch (error: PushFailure) {
            throw error
        } catch (_: Exception) {
            throw PushFailure("")
        }
    }

    // Folder channels and channels subscribed to records or lines run a real sync instead of
    // sending a test message.
    override suspend fun test(id: Long): Result<String> {
        val channel =
            channels.value.find { it.id == id } ?: return Result.failure(
                PushFailure("通道不存在，请重新打开"),
            )
        if (channel.kind == PushKind.MarkdownFolder) return pushNow(id)
        if (channel.subscription.records.isNotEmpty() || channel.subscription.lines != LinesMode.Off) {
            return pushNow(id)
        }
        // Cancellation is rethrown so the coroutine can stop, while any other failure loading the
        // review becomes a failed test.
        val diaryReview =
            try {
                latestReview()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return Result.failure(PushFailure(""))
            }
        // Sends the latest review when one exists, otherwise a plain test text. manual = true lets
        // disabled channels and unsubscribed topics through.
        val message =
            diaryReview?.let {
                PushMessage(
                    "" + it.pushTitle(),
                    it.pushBody(PushFormat.Text),
                    PushTopic.DailyReview,
                    "garvimex://review?open=review&date=${it.date}",
                    System.currentTimeMillis(),
                    review = it,
                )
            } ?: PushMessage("", "如果你看到这条，说明通道可用", null, null, System.currentTimeMillis())
        // Only the success text depends on whether a review was sent; failures pass through
        // unchanged.
        return deliver(id, message, true).map {
            diaryReview?.let { review ->
                "" + review.pushDate() + ""
            } ?: "测试消息已提交，请查看接收端"
        }
    }

    // Only enabled MarkdownFolder and Notion channels with summaries turned on are marked changed.
    internal suspend fun dispatchDailyMemory(date: LocalDate) {
        channels.value.filter {
            it.enabled &&
                it.subscription.summaries &&
                it.kind in setOf(PushKind.MarkdownFolder, PushKind.Notion)
        }.forEach { subscriptions.changed(it, summary = true) }
    }

    // Inside supervisorScope, a failing child coroutine does not cancel its siblings or the scope.
    internal suspend fun dispatch(message: PushMessage) = supervisorScope { dispatchToChannels(message, this@AndroidPushChannels) }

    // Returns null for an unknown id. It repeats the folder conflict check at send time, so a
    // conflicting folder channel throws PushFailure instead of syncing into a shared folder.
    @Synchronized
    internal fun resolve(id: Long): Pair<PushChannel, Map<String, String>>? {
        val row = readChannels().find { it.getLong("") == id } ?: return null
        val current = publicChannel(row)
        val currentValues = values(row)
        if (current.kind == PushKind.MarkdownFolder) {
            readChannels().filterNot { it.getLong("") == id }
                .filter { it.getString("kind") == PushKind.MarkdownFolder.name }
                .forEach { other ->
                    val saved =
                        runCatching {
                            values(
                                other,
                            )
                        }.getOrNull() ?: return@forEach
                    if (saved["account"].orEmpty().trim().lowercase() == currentValues["account"].orEmpty().trim().lowercase() &&
                        saved["folder"] == currentValues["folder"]
                    ) {
                        throw PushFailure("这个文件夹已经给“${other.getString("name")}”通道用了，换个名字")
                    }
                }
        }
        return current to currentValues
    }

    // Returns null when the channel is gone, or, for non-manual sends, when it is disabled or not
    // subscribed to the topic. A message that carries a memoryDate but no memory is expanded
    // first, and a null document ends the attempt as a success with no send and no log.
    internal suspend fun attempt(
        id: Long,
        message: PushMessage,
        manual: Boolean,
    ): Attempt? =
        PushTrace.run { trace ->
            val resolved = resolve(id) ?: return@run null
            val (channel, currentValues) = resolved
            if (!manual && (!channel.enabled || message.topic !in channel.topics)) return@run null
            var resolvedMessage = message
            val result: Result<Unit> =
                try {
                    val date = message.memoryDate
                    if (date != null && message.memory == null) {
                        resolvedMessage =
                            memoryDocument(
                                LocalDate.parse(date),
                                message.memoryWithLines,
                                channel.subscription.lineContext,
                            ) ?: return@run Attempt(
                                Result.success(Unit),
                                message,
                            )
                    }
                    transport.send(
                        channel.kind,
                        channel.format,
                        currentValues,
                        resolvedMessage,
                    )
                } catch (error: CancellationException) {
                    // Cancellation must escape so that structured concurrency can stop the send;
                    // it is never logged as a failure.
                    throw error
                } catch (error: Exception) {
                    trace.exception = error::class.java.simpleName
                    // A PushFailure from transport or memory loading keeps its message. Any other
                    // exception becomes the fixed memory-read failure message, with only its class
                    // name kept in the trace.
                    Result.failure(
                        if (error is PushFailure) {
                            error
                        } else {
                            PushFailure(
                                "记忆文档读取失败，请稍后重试",
                            )
                        },
                    )
                }
            PushDiagnostics.record(prefs, channel, message.topic, result, trace)
            // The log uses the resolved message and redacts every current field value and header
            // value.
            record(channel, resolvedMessage, result, sensitiveValues(currentValues))
            Attempt(result, resolvedMessage)
        }

    internal suspend fun deliver(
        id: Long,
        message: PushMessage,
        manual: Boolean,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // A null attempt, meaning a missing, disabled or unsubscribed channel, is reported
                // as a failure and never queued.
                val attempt = attempt(id, message, manual) ?: return@withContext Result.failure(PushFailure("通道不存在或已停用"))
                val result = attempt.result
                if (result.isFailure) {
                    val jobId = UUID.randomUUID().toString()
                    // The snapshot is the resolved message, so a retry sends the same expanded
                    // content without loading the memory document again. The outbox is committed
                    // before enqueue so the retry job can find its entry.
                    val job =
                        JSONObject().put("channelId", id).put("testing", manual)
                            .put("message", attempt.snapshot.json())
                    if (!outbox.edit().putString(jobId, job.toString()).commit()) throw IllegalStateException("Check failed.")
                    try {
                        enqueue(jobId)
                    } catch (_: Exception) {
                        // If scheduling fails, the outbox entry is removed and an extra failure is
                        // logged with the original message. Otherwise the original failure is
                        // returned even though a retry is queued.
                        outbox.edit().remove(jobId).commit()
                        return@withContext Result.failure<Unit>(PushFailure("推送失败，重试任务未能保存，请手动重试")).also { failed ->
                            resolve(id)?.let { current -> record(current.first, message, failed, sensitiveValues(current.second)) }
                        }
                    }
                }
                result
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Result.failure(PushFailure(""))
            }
        }

    internal suspend fun retry(
        job: String,
        attemptCount: Int,
    ): Boolean =
        withContext(Dispatchers.IO) {
            // Passes this instance to retryJob, which performs the outbox retry with the given
            // attempt count.
            retryJob(
                attemptCount,
                this@AndroidPushChannels,
                job,
            )
        }

    // Log writes are serialized on the instance monitor, so concurrent sends cannot lose each
    // other's entries.
    @Synchronized
    private fun record(
        channel: PushChannel,
        message: PushMessage,
        result: Result<Unit>,
        sensitive: Collection<String>,
    ) {
        val old = array("logs")
        val start = System.currentTimeMillis()
        // The log id is at least the current time and greater than the newest id. If the newest id
        // is 5000 and the time is 4990, the id is 5001.
        val logId = max(start, if (old.length() > 0) old.getJSONObject(0).getLong("") + 1 else 0L)
        val updated =
            JSONArray().put(
                JSONObject().put("", logId).put("channelId", channel.id)
                    .put("channelName", redact(channel.name, sensitive)).put("", start)
                    .put("topic", message.topic?.name ?: JSONObject.NULL)
                    .put("title", redact(message.title, sensitive)).put("", result.isSuccess)
                    .put("error", result.exceptionOrNull()?.message ?: JSONObject.NULL),
            )
        // The new entry is followed by at most 99 older ones, so the stored log never exceeds 100
        // entries and the oldest are dropped.
        for (index in 0 until min(old.length(), 99)) {
            updated.put(
                old.getJSONObject(
                    index,
                ),
            )
        }
        if (!prefs.edit().putString("logs", updated.toString()).commit()) throw IllegalStateException("Check failed.")
        mutableLogs.value = readLogs()
        if (!message.title.startsWith("") &&
            !message.title.startsWith("同步文件夹 · ") &&
            !message.title.startsWith("")
        ) {
            subscriptions.messageResult(
                channel.id,
                result.map { PushTrace.current()?.success(message.title) ?: message.title },
            )
        }
    }

    // All field values count as sensitive, plus each value parsed from the headers field. A header
    // parse failure adds nothing.
    private fun sensitiveValues(values: Map<String, String>) =
        values.values + runCatching {
            PushFields.headers(
                values["headers"]
                    .orEmpty(),
            ).values
        }.getOrDefault(emptyList())

    // Blank values are skipped and the longest are removed first, so a value that contains a
    // shorter one is removed whole. With "abc" and "abcdef", "abcdef" goes first. Every http or
    // https URL is then removed as well.
    private fun redact(
        text: String,
        sensitive: Collection<String>,
    ) = sensitive.filter { it.isNotBlank() }.sortedByDescending(String::length).fold(text) { current, value ->
        current.replace(value, "")
    }.replace(Regex("https?://\\S+"), "")

    // snapshot is the message actually sent after memory expansion; deliver stores it for retries.
    internal data class Attempt(val result: Result<Unit>, val snapshot: PushMessage)
}
