/*
 * An in-memory, writable thing repository for previews. Two MutableStateFlows are the shared
 * state: rows of things and a list of records. Every read flow is derived from them, so each write
 * that replaces a flow's value reaches observers. Writes resolve names to rows through thingFor,
 * which may add a row. One nextId counter numbers both new rows and new records.
 */
package app.garvimex.ui.preview

import app.garvimex.things.RecordStatus
import app.garvimex.things.SameAsQuestion
import app.garvimex.things.Thing
import app.garvimex.things.ThingAction
import app.garvimex.things.ThingDraft
import app.garvimex.things.ThingDrafts
import app.garvimex.things.ThingEdit
import app.garvimex.things.ThingOrigin
import app.garvimex.things.ThingOwner
import app.garvimex.things.ThingRecord
import app.garvimex.things.ThingRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * 预览用的可写 [ThingRepository]：内存里放几件示例物品和记录，
 * 确认、忽略、改名、换归属、编辑/删除条目都会真改数据。
 *
 * 识别不接模型，[draft] 只给一条占位草稿。
 */
object FakeThings : ThingRepository {

    // region 形状
    private const val DAY = 24 * 60 * 60 * 1000L
    /**
     * Captured once when the object initializes, so the sample timestamps keep fixed offsets from
     * it, such as one hour ago, for as long as the process lives.
     */
    private val now = System.currentTimeMillis()

    /**
     * A row holds only identity and owner; the latest record, last place, count and pending flag
     * are all derived from records.
     */
    private data class Row(
        val id: Long,
        val name: String,
        val aliases: List<String>,
        val owner: ThingOwner,
    )

    /**
     * Builds a ThingRecord positionally with origin Live; the defaults cover the common case of an
     * accepted record of your own thing.
     */
    private fun rec(
        id: Long,
        thingId: Long?,
        name: String,
        action: ThingAction,
        place: String? = null,
        who: String? = null,
        at: Long,
        sourceText: String,
        status: RecordStatus = RecordStatus.Accepted,
        owner: ThingOwner = ThingOwner.Mine,
        sameAs: SameAsQuestion? = null,
    ) = ThingRecord(
        id, thingId, name, action,
        place, who, owner, at,
        null, sourceText, status, ThingOrigin.Live,
        sameAs = sameAs,
    )

    // endregion

    // region 示例数据

    private val rows = MutableStateFlow(
        listOf(
            Row(1, "钥匙", listOf("家门钥匙"), ThingOwner.Mine),
            Row(2, "充电宝", emptyList(), ThingOwner.Mine),
            Row(3, "护照", emptyList(), ThingOwner.Mine),
            Row(4, "水杯", emptyList(), ThingOwner.Family),
        ),
    )

    /**
     * Sample ids 1 to 8 stay below nextId's start of 100. Records 7 and 8 are Pending with no
     * thingId, so they show only through pending(). Record 8's sameAs points at row 1, which sets
     * hasPending on 钥匙.
     */
    private val records = MutableStateFlow(
        listOf(
            // 钥匙：先放托盘，后挪进鞋柜
            rec(1, 1, "钥匙", ThingAction.Placed, place = "玄关托盘", at = now - 2 * DAY,
                sourceText = "钥匙先放托盘上了"),
            rec(2, 1, "钥匙", ThingAction.Placed, place = "鞋柜第二个抽屉", at = now - 3600_000L,
                sourceText = "钥匙我搁鞋柜第二个抽屉了啊"),
            // 充电宝：借给老王
            rec(3, 2, "充电宝", ThingAction.Lent, who = "老王", at = now - 9 * DAY,
                sourceText = "充电宝你先拿去用吧，老王"),
            // 护照：很久以前放的
            rec(4, 3, "护照", ThingAction.Placed, place = "书柜第二层", at = now - 40 * DAY,
                sourceText = "护照我塞书柜第二层那个文件袋里了"),
            // 水杯：家人的，放下后又被带走
            rec(5, 4, "水杯", ThingAction.Placed, place = "餐桌", at = now - 2 * DAY,
                sourceText = "你杯子在餐桌上", owner = ThingOwner.Family),
            rec(6, 4, "水杯", ThingAction.TakenAway, at = now - DAY,
                sourceText = "杯子我带走了啊", owner = ThingOwner.Family),
            // 待确认
            rec(7, null, "雨伞", ThingAction.Placed, place = "门后挂钩", at = now - 20 * 60_000L,
                sourceText = "伞我挂门后了", status = RecordStatus.Pending),
            // 待确认，且可能与「钥匙」是同一件
            rec(8, null, "车钥匙", ThingAction.Placed, place = "包里", at = now - 10 * 60_000L,
                sourceText = "车钥匙在我包里", status = RecordStatus.Pending,
                sameAs = SameAsQuestion(1L, "钥匙")),
        ),
    )

    private val auto = MutableStateFlow(true)

    /**
     * Exposed read-only; only setAutoDetect changes it.
     */
    override val autoDetect: StateFlow<Boolean> = auto

    override fun setAutoDetect(on: Boolean) { auto.value = on }

    // endregion

    // region 派生（每件物品取已确认记录里最新的一条）
    private val all: Flow<List<Thing>> = combine(rows, records) { things, recs ->
        things.mapNotNull { row ->
            val accepted = recs.filter { it.thingId == row.id && it.status == RecordStatus.Accepted }
            // Newest first, so the first element is the latest record and the size is the record
            // count.
            val sorted = accepted.sortedByDescending { it.at }
            // A row with no accepted record is left out of every derived list.
            val latest = sorted.firstOrNull() ?: return@mapNotNull null
            // A record counts as a placement if it is Placed, or if it has a place and is not
            // TakenAway, as a Returned record with a place does. For 水杯, the latest record is
            // TakenAway, but the last place stays 餐桌 from two days earlier.
            val latestPlacement = sorted.firstOrNull {
                it.action == ThingAction.Placed ||
                    (it.action != ThingAction.TakenAway && it.place != null)
            }
            // A pending record also counts when its sameAs points here, as record 8 does for 钥匙.
            val hasPending = recs.any {
                it.status == RecordStatus.Pending &&
                    (it.thingId == row.id || it.sameAs?.thingId == row.id)
            }
            Thing(row.id, row.name, row.aliases, row.owner, latest, latestPlacement?.place, latestPlacement?.at, sorted.size, hasPending)
        }.sortedByDescending { it.latest.at }
    }
    // endregion

    // region 读面（首页/搜索/物品线）
    override fun things(): Flow<List<Thing>> = all

    /**
     * A blank query returns the full list. Otherwise a thing matches on a substring of its name,
     * last place, latest place, latest who or any alias, and null fields are skipped. For example,
     * "鞋柜" finds 钥匙 through its last place.
     */
    override fun search(query: String): Flow<List<Thing>> {
        val q = query.trim()
        if (q.isEmpty()) return all
        return all.map { list ->
            list.filter { thing ->
                listOf(thing.name, thing.lastPlace, thing.latest.place, thing.latest.who)
                    .plus(thing.aliases).any { it?.contains(q) == true }
            }
        }
    }

    /**
     * Emits null for an unknown id or for a row that has no accepted record.
     */
    override fun thing(id: Long): Flow<Thing?> = all.map { list -> list.firstOrNull { it.id == id } }

    /**
     * Built only from records, so a rename does not re-emit it.
     */
    override fun history(thingId: Long): Flow<List<ThingRecord>> = records.map { list ->
        list.filter { it.thingId == thingId && it.status == RecordStatus.Accepted }.sortedByDescending { it.at }
    }

    override fun pending(): Flow<List<ThingRecord>> = records.map { list ->
        list.filter { it.status == RecordStatus.Pending }.sortedByDescending { it.at }
    }
    // endregion

    // region 事件出口（问号条目/修正/批量）
    override fun accept(recordId: Long, edit: ThingEdit?, asNew: Boolean) {
        // StateFlow compares values by equality, so an unknown recordId yields an equal list and
        // observers see no emission.
        records.value = records.value.map { r ->
            if (r.id != recordId) return@map r
            // With no edit, the record keeps its own fields.
            val e = edit ?: ThingEdit(r.name, r.action, r.place, r.who, r.owner)
            val targetId = when {
                // A same-as record joins the suggested thing only when that thing still exists and the
                // record is accepted unedited and not as new; otherwise it is matched by its name instead.
                r.sameAs != null && !asNew && edit == null &&
                    rows.value.any { row -> row.id == r.sameAs.thingId } -> r.sameAs.thingId
                // Taking a sameAs record as new always adds a row, even when the name matches an
                // existing one. Without sameAs, asNew has no effect. The row is written before the
                // records, but the combined list drops it until its accepted record arrives.
                r.sameAs != null && asNew -> {
                    // 当作另一件物品，新建一行
                    val id = nextId++
                    rows.value = rows.value + Row(id, e.name, emptyList(), e.owner)
                    id
                }
                // A linked record accepted without edit stays on its thing. An edited record is
                // matched again by name, so renaming it to 雨伞 moves it to that row or creates one.
                r.thingId != null && edit == null -> r.thingId
                else -> thingFor(e.name, e.owner)
            }
            // Clearing sameAs keeps the question from being asked again.
            r.copy(
                thingId = targetId, name = e.name, action = e.action, place = e.place, who = e.who, owner = e.owner,
                status = RecordStatus.Accepted, sameAs = null,
            )
        }
    }

    override fun ignore(recordId: Long) {
        // Ignored records stay stored but drop out of pending, history and every derived thing.
        records.value = records.value.map { r -> if (r.id == recordId) r.copy(status = RecordStatus.Ignored) else r }
    }

    /**
     * Accepted sends each id through accept; every other status, Pending included, goes to ignore.
     */
    override fun setAll(ids: List<Long>, status: RecordStatus) = ids.forEach { if (status == RecordStatus.Accepted) accept(it) else ignore(it) }
    // endregion

    // region 采集面（draft 只给一条占位）
    override suspend fun draft(text: String): ThingDrafts {
        // The delay imitates recognition latency. The draft name is the first 12 characters of the
        // text.
        delay(600)
        return ThingDrafts(listOf(ThingDraft(text.take(12), ThingAction.Placed, null, null)), false)
    }

    override fun add(drafts: List<ThingDraft>, origin: ThingOrigin, sourceText: String) {
        // A given thingId is used as is; otherwise the name is resolved. If resolving adds a row,
        // the row takes one id and the record the next, for example row 100 and record 101.
        val inserted = drafts.map { d ->
            val id = d.thingId ?: thingFor(d.name, d.owner)
            ThingRecord(nextId++, id, d.name, d.action, d.place, d.who, d.owner, System.currentTimeMillis(), null, sourceText, RecordStatus.Accepted, origin)
        }
        records.value = records.value + inserted
    }

    override fun markReturned(thingId: Long, place: String?) {
        // An unknown thing is a no-op. The record uses the row's current name and owner.
        val row = rows.value.firstOrNull { it.id == thingId } ?: return
        records.value = records.value + ThingRecord(
            nextId++, thingId, row.name, ThingAction.Returned, place, null, row.owner,
            System.currentTimeMillis(), null, null, RecordStatus.Accepted, ThingOrigin.Typed,
        )
    }
    // endregion

    // region 条目修正（改名/归属）
    override fun rename(thingId: Long, name: String) {
        // The old name joins the aliases, so search and thingFor still find it. For example,
        // renaming 钥匙 to 门钥匙 gives aliases [家门钥匙, 钥匙]. distinct keeps repeated renames from
        // duplicating aliases.
        rows.value = rows.value.map { row ->
            if (row.id == thingId) row.copy(name = name, aliases = (row.aliases + row.name).distinct()) else row
        }
    }

    override fun setOwner(thingId: Long, owner: ThingOwner) {
        // Changes the row only; existing records keep their own owner field.
        rows.value = rows.value.map { row -> if (row.id == thingId) row.copy(owner = owner) else row }
    }
    // endregion

    // region 条目修正（按条）
    override fun editRecord(recordId: Long, edit: ThingEdit) {
        // Unlike accept, this leaves thingId and status untouched, so a renamed record stays on
        // its thing.
        records.value = records.value.map { r ->
            if (r.id == recordId) r.copy(name = edit.name, action = edit.action, place = edit.place, who = edit.who, owner = edit.owner) else r
        }
    }

    override fun deleteRecord(recordId: Long) {
        // Read before removal, because the cascade below needs it.
        val thingId = records.value.firstOrNull { it.id == recordId }?.thingId
        records.value = records.value.filter { it.id != recordId }
        // 不再剩已确认记录的物品一并删掉
        if (thingId != null && records.value.none { it.thingId == thingId && it.status == RecordStatus.Accepted }) {
            // The cascade also removes the thing's remaining pending and ignored records. A sameAs
            // record pointing here then falls back to matching by name when accepted.
            deleteThing(thingId)
        }
    }

    override fun deleteThing(thingId: Long) {
        // Removes the row and every record linked to it, whatever its status.
        rows.value = rows.value.filter { it.id != thingId }
        records.value = records.value.filter { it.thingId != thingId }
    }
    // endregion

    // region 内部
    private fun thingFor(name: String, owner: ThingOwner): Long =
        rows.value.firstOrNull { it.name == name || name in it.aliases }?.id
            ?: nextId++.also { id -> rows.value = rows.value + Row(id, name, emptyList(), owner) }

    /**
     * thingFor takes the first row, in list order, whose name or alias equals the given name;
     * otherwise it adds a row with the next id and the given owner.
     */
    private var nextId = 100L
    // endregion
}
