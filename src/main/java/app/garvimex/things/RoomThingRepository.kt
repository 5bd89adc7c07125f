/*
 * Keeps a household list of things, each tracked through records of where it was placed, who it
 * was lent to and when it came back, stored in a Room database. Every write goes into one
 * unbounded channel that a single coroutine drains in order, and each write runs inside a database
 * transaction. Reads combine the observed thing and record tables and rebuild the model lists with
 * `things`, so every change to either table re-emits. Records arrive as Pending, either through
 * `propose` or other callers. `accept`, `setAll` and `ignore` settle them, and `attach` folds
 * their names into the target thing's aliases.
 */
package app.garvimex.things

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.json.JSONArray

class RoomThingRepository(
    private val db: CaptureDatabase,
    scope: CoroutineScope,
    private val parseDraft: suspend (String) -> ThingDrafts,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val problem: (String) -> Unit = { }
) : ThingRepository {
    internal val dao = db.things()
    private val commands = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    override val autoDetect: StateFlow<Boolean>

    init {
        // Writes run one at a time; a failed write is reported and the queue keeps going.
        scope.launch {
            for (command in commands) {
                try {
                    command()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    problem("寻物保存失败，请重试")
                }
            }
        }
        // A missing state row counts as enabled, and the initial value is also `true` until the
        // first emission.
        autoDetect = dao.observeState().map { it?.enabled ?: true }
            .stateIn(scope, SharingStarted.Eagerly, true)
    }

    // Only queues the block and returns at once, so callers never see the write's outcome.
    // Exceptions thrown inside the block are caught by the queue loop and reported through
    // `problem`.
    private fun change(block: suspend () -> Unit) {
        val job: suspend () -> Unit = { db.withTransaction(block) }
        check(commands.trySend(job).isSuccess)
    }

    // The marker goes through the same queue but outside a transaction. Because the queue runs in
    // order, returning means every write queued earlier has finished or failed.
    internal suspend fun flush() {
        val done = CompletableDeferred<Unit>()
        commands.send({ done.complete(Unit) })
        done.await()
    }

    override fun setAutoDetect(on: Boolean) {
        change {
            val state = dao.state() ?: ThingWatchState()
            if (state.enabled == on) return@change
            // The watermark only moves forward, to at least the current highest line id. The
            // failed range and failures reset on every toggle.
            dao.state(state.copy(watermark = maxOf(state.watermark, dao.maxLineId() ?: 0), enabled = on, revision = state.revision + 1, failedEnd = null, failures = 0))
        }
    }

    override fun things(): Flow<List<Thing>> = combine(
        dao.observeThings(),
        dao.observeRecords()
    ) { things, records -> things(things, records) }

    // The backslash is doubled first so the escapes added for `%` and `_` are not doubled again.
    // For example, `50%_off` becomes `%50\%\_off%`.
    override fun search(query: String): Flow<List<Thing>> = if (query.isBlank()) things() else combine(
        things(),
        dao.matching("%" + query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%")
    ) { things, ids -> searchThings(things, ids) }

    // Builds the whole list and picks by id, so a thing with no accepted records yields `null`.
    override fun thing(id: Long): Flow<Thing?> = things().map { items -> items.firstOrNull { it.id == id } }

    override fun history(thingId: Long): Flow<List<ThingRecord>> = combine(
        dao.observeThings(),
        dao.observeRecords()
    ) { things, records -> historyRows(things, records, thingId) }

    override fun pending(): Flow<List<ThingRecord>> = combine(
        dao.observeThings(),
        dao.observeRecords()
    ) { things, records -> pendingRows(things, records) }

    // Blank place or who becomes `null` before the checks. A Placed edit with place "  " therefore
    // fails the second `require`.
    private fun clean(edit: ThingEdit): ThingEdit {
        val cleaned = edit.copy(name = edit.name.trim(), place = edit.place?.trim()?.ifEmpty { null }, who = edit.who?.trim()?.ifEmpty { null })
        require(cleaned.name.isNotBlank())
        require(cleaned.action != ThingAction.Placed || cleaned.place != null) { "请补充放在哪里" }
        require(cleaned.action != ThingAction.Lent || cleaned.who != null) { "请补充借给谁" }
        return cleaned
    }

    private fun edited(row: ThingRecordRow, edit: ThingEdit): ThingRecordRow = row.copy(name = edit.name, action = edit.action.name, place = edit.place, who = edit.who, owner = edit.owner.name)

    // Case-insensitive match on the name or any alias. The first hit in `allThings()` order wins.
    internal suspend fun findName(name: String): ThingRow? = dao.allThings().firstOrNull { it.name.equals(name, true) || aliases(it.aliasesJson).any { alias -> alias.equals(name, true) } }

    // Returns the id the record should point to. With no target a new thing is inserted. Otherwise
    // the target takes the record's aliases and owner. For target "Keys" with alias "key" and
    // record name "keys", the aliases become [key, keys]: `distinct` is case-sensitive, and only
    // the exact current name is dropped.
    internal suspend fun attach(row: ThingRecordRow, target: ThingRow?): Long {
        if (target == null) {
            val aliases = (aliases(row.aliasesJson) + row.name).distinct().filterNot { it == row.name }
            return dao.insert(ThingRow(name = row.name, aliasesJson = JSONArray(aliases).toString(), owner = row.owner, createdAt = now(), updatedAt = now()))
        }
        val aliases = (aliases(target.aliasesJson)+target.name+aliases(row.aliasesJson)+row.name).distinct().filterNot { it == target.name }
        dao.update(target.copy(aliasesJson = JSONArray(aliases).toString(), owner = row.owner, updatedAt = now()))
        return target.id
    }

    // Only Pending rows are touched, so a repeat call does nothing. With no edit, the row's own
    // values still go through `clean`, which can throw inside the transaction.
    internal suspend fun acceptRow(recordId: Long, edit: ThingEdit?, asNew: Boolean) {
        val row = dao.record(recordId)?.takeIf { it.status == "Pending" } ?: return
        val record = edit?.let { edited(row, it) } ?: edited(row, clean(ThingEdit(row.name, ThingAction.valueOf(row.action), row.place, row.who, ThingOwner.valueOf(row.owner))))
        // A renamed record is matched by name. Otherwise the suggested same-as thing is used
        // unless `asNew`, and then the row's own thing. Reaching `null` creates a new thing.
        val target = if (record.name != row.name) findName(record.name) else when {
            row.sameAsId != null -> if (!asNew) dao.thing(row.sameAsId) else null
            row.thingId != null -> dao.thing(row.thingId)
            else -> null
        }
        val attached = attach(record, target)
        dao.updateRecord(record.copy(thingId = attached, status = "Accepted", sameAsId = null, acceptedAt = now()))
    }

    override fun accept(recordId: Long, edit: ThingEdit?, asNew: Boolean) {
        // Validation runs before queuing, so a bad edit throws to the caller instead of being
        // reported by the queue.
        val cleaned = edit?.let(::clean)
        change { acceptRow(recordId, cleaned, asNew) }
    }

    override fun ignore(recordId: Long) = setAll(listOf(recordId), RecordStatus.Ignored)

    // Ids that are missing or no longer Pending are skipped.
    override fun setAll(ids: List<Long>, status: RecordStatus) {
        require(status != RecordStatus.Pending)
        change {
            ids.forEach { id ->
                val row = dao.record(id)?.takeIf { it.status == "Pending" }
                if (row != null && status == RecordStatus.Accepted) {
                    acceptRow(id, ThingEdit(row.name, ThingAction.valueOf(row.action), row.place, row.who, ThingOwner.valueOf(row.owner)), false)
                } else if (row != null) {
                    dao.updateRecord(row.copy(status = status.name, acceptedAt = if (status == RecordStatus.Accepted) now() else null))
                }
            }
        }
    }

    override suspend fun draft(text: String): ThingDrafts {
        // The fallback names the draft with the first 12 characters of the trimmed text. It is
        // used on a 20-second timeout, an empty parse or any non-cancellation failure.
        val fallback = ThingDrafts(listOf(ThingDraft(text.trim().take(12), ThingAction.Placed, null, null)), false)
        return try {
            withTimeoutOrNull(20_000) { parseDraft(text).takeIf { it.items.isNotEmpty() } ?: fallback } ?: fallback
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fallback
        }
    }

    override fun add(drafts: List<ThingDraft>, origin: ThingOrigin, sourceText: String) {
        // Every draft is cleaned up front, so one invalid draft rejects the whole batch before
        // anything is queued.
        require(origin != ThingOrigin.Live && drafts.isNotEmpty())
        val cleaned = drafts.map { it to clean(ThingEdit(it.name, it.action, it.place, it.who, it.owner)) }
        val time = now()
        change {
            for ((_, edit) in cleaned) {
                val record = ThingRecordRow(
                    name = edit.name,
                    action = edit.action.name,
                    place = edit.place,
                    who = edit.who,
                    owner = edit.owner.name,
                    at = time,
                    sourceLineId = null,
                    status = "Accepted",
                    sourceText = sourceText,
                    origin = origin.name,
                    createdAt = time,
                    acceptedAt = time
                )
                // Runs inside the same transaction, so a later draft with the same name finds the
                // thing inserted for an earlier one.
                val attached = attach(record, findName(edit.name))
                dao.insertRecord(record.copy(thingId = attached))
            }
        }
    }

    override fun markReturned(thingId: Long, place: String?) {
        change {
            val thing = dao.thing(thingId) ?: return@change
            // Takes the first accepted record in the order `allRecords()` returns. It proceeds
            // only if that record is Lent, so a thing with no accepted records also stops here.
            val latest = dao.allRecords().firstOrNull { it.thingId == thingId && it.status == "Accepted" }
            if (latest?.action != "Lent") return@change
            val cleanPlace = place?.trim()?.ifEmpty { null }
            dao.insertRecord(ThingRecordRow(thingId = thingId, name = thing.name, action = "Returned", place = cleanPlace, who = null, owner = thing.owner, at = now(), sourceLineId = null, sourceText = null, status = "Accepted", origin = ThingOrigin.Typed.name, createdAt = now(), acceptedAt = now()))
            dao.update(thing.copy(updatedAt = now()))
        }
    }

    override fun rename(thingId: Long, name: String) {
        require(name.isNotBlank())
        change {
            val thing = dao.thing(thingId) ?: return@change
            val clean = name.trim()
            // The old name becomes an alias, and the new name is removed from the aliases so it is
            // not kept twice.
            val aliases = (aliases(thing.aliasesJson) + thing.name).distinct().filterNot { it == clean }
            dao.update(thing.copy(name = clean, aliasesJson = JSONArray(aliases).toString(), updatedAt = now()))
        }
    }

    override fun setOwner(thingId: Long, owner: ThingOwner) {
        change {
            val thing = dao.thing(thingId) ?: return@change
            dao.update(thing.copy(owner = owner.name, updatedAt = now()))
        }
    }

    override fun editRecord(recordId: Long, edit: ThingEdit) {
        val cleaned = clean(edit)
        change {
            // Only accepted records can be edited.
            val row = dao.record(recordId)?.takeIf { it.status == "Accepted" } ?: return@change
            val record = edited(row, cleaned)
            val target = if (row.name != record.name) findName(record.name) else row.thingId?.let { dao.thing(it) }
            val attached = attach(record, target)
            dao.updateRecord(record.copy(thingId = attached))
            // If the edit moved the record to another thing, the old thing is removed once no
            // accepted records remain. If it stayed, its record still counts.
            row.thingId?.let { removeEmpty(it) }
        }
    }

    private suspend fun removeEmpty(id: Long) {
        if (dao.allRecords().any { it.thingId == id && it.status == "Accepted" }) return
        removeThing(id)
    }

    // Records are deleted and same-as suggestions cleared, but the thing row is only flagged
    // `deleted`.
    private suspend fun removeThing(id: Long) {
        dao.deleteRecords(id)
        dao.clearSameAs(id)
        dao.thing(id)?.let { dao.update(it.copy(updatedAt = now(), deleted = true)) }
    }

    override fun deleteRecord(recordId: Long) {
        change {
            val row = dao.record(recordId) ?: return@change
            dao.deleteRecord(recordId)
            row.thingId?.let { removeEmpty(it) }
        }
    }

    override fun deleteThing(thingId: Long) {
        change { removeThing(thingId) }
    }

    // Returns the stored row, or `null` when the proposal is dropped.
    internal suspend fun propose(proposal: ThingProposal): ThingRecordRow? {
        val candidate = proposal.row
        val things = dao.allThings()
        val records = dao.allRecords()
        val modelThings = things(things, records)
        val thing = candidate.thingId?.let { id -> modelThings.firstOrNull { it.id == id } }
        // A Placed proposal is dropped when the same thing, by id or exact name, is already placed
        // at that same place.
        if (candidate.action == "Placed" && modelThings.any { item ->
                (thing?.id == item.id || item.name == candidate.name) &&
                    item.latest.action == ThingAction.Placed && item.latest.place == candidate.place }
        ) return null
        // A pending record counts as a match when it has the same name and action and is within
        // two hours (7,200,000 ms) either way.
        val pending = records.firstOrNull { it.status == "Pending" && it.name == candidate.name && it.action == candidate.action && abs(candidate.at - it.at) <= 2 * 60 * 60 * 1000 }
        val live = things.mapTo(mutableSetOf()) { it.id }
        // A newer matching pending record supersedes this proposal.
        if (pending != null && pending.at > candidate.at) return null
        // An older match is overwritten in place, keeping its id and creation time. For example, a
        // candidate at 10:00 replaces a pending one from 9:30. Thing and same-as ids are dropped
        // if they no longer exist.
        val row = candidate.copy(
            id = pending?.id ?: 0,
            thingId = candidate.thingId.takeIf { it in live },
            sameAsId = candidate.sameAsId.takeIf { it in live },
            createdAt = pending?.createdAt ?: now())
        return if (pending != null) row.also { dao.updateRecord(it) }
        else row.copy(id = dao.insertRecord(row))
    }

}

/**
 * Malformed JSON yields an empty list instead of throwing.
 */
internal fun aliases(json: String): List<String> =
    runCatching { JSONArray(json).let { array -> (0 until array.length()).map(array::getString) } }.getOrDefault(emptyList())

/**
 * A same-as question is attached only when that thing's id is in `names`.
 */
internal fun ThingRecordRow.model(names: Map<Long, String>) = ThingRecord(
    id = id,
    thingId = thingId,
    name = name,
    action = ThingAction.valueOf(action),
    place = place,
    who = who,
    owner = ThingOwner.valueOf(owner),
    at = at,
    sourceLineId = sourceLineId,
    sourceText = sourceText,
    status = RecordStatus.valueOf(status),
    origin = ThingOrigin.valueOf(origin),
    explicit = explicit,
    sameAs = sameAsId?.let { id -> names[id]?.let { SameAsQuestion(id, it) } }
)

/**
 * Things without any accepted record are left out. The latest record is ordered by time, then by
 * id to break ties. The location is the newest Placed record that has a place, so a later Lent
 * record does not erase it. The list is ordered by each thing's latest record.
 */
internal fun things(rows: List<ThingRow>, records: List<ThingRecordRow>): List<Thing> {
    val names = rows.associate { it.id to it.name }
    return rows.mapNotNull { row ->
        val accepted = records.filter { it.thingId == row.id && it.status == "Accepted" }
            .sortedWith(compareByDescending<ThingRecordRow> { it.at }.thenByDescending { it.id })
        val latest = accepted.firstOrNull()?.model(names) ?: return@mapNotNull null
        val location = accepted.firstOrNull { it.action == ThingAction.Placed.name && it.place != null }
        Thing(row.id, row.name, aliases(row.aliasesJson), ThingOwner.valueOf(row.owner), latest, location?.place, location?.at, accepted.size, records.any { it.status == "Pending" && (it.thingId == row.id || it.sameAsId == row.id) })
    }.sortedWith(compareByDescending<Thing> { it.latest.at }.thenByDescending { it.latest.id })
}
