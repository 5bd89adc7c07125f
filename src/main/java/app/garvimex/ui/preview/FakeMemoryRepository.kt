/*
 * An in-memory MemoryRepository that serves fixed sample data for previews. Every item query
 * (events, pendingItems, items) maps over the one items StateFlow, so a setItemStatus call reaches
 * all of their collectors through the next emission. On each emission, events rebuilds the
 * hardcoded event list and attaches each event's matching items. The transcript and the digest
 * state are constant, and the remaining write methods do nothing.
 */
package app.garvimex.ui.preview

import app.garvimex.digest.DigestState
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.transcribe.TranscriptLine

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * 内存假数据的 [MemoryRepository] 实现，供预览使用。
 *
 * 只有投影项 [items] 这一份真数据，也是唯一会变的量；事件由它派生（见 [events]），
 * 所以一改项，事件挂的项就跟着变。[setItemStatus] 直接改它。
 * 没有覆写的方法走 [MemoryRepository] 的默认实现。
 */
class FakeMemoryRepository : MemoryRepository {

    /** 示例数据的锚点：「今天」 */
    private val today: LocalDate = LocalDate.now()

    /** 本地时区下 [date] 当天 h:m:s 的 epoch 毫秒 */
    private fun at(h: Int, m: Int, s: Int = 0, date: LocalDate = today): Long =
        date.atTime(h, m, s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * 投影项 —— 这是**唯一**的真数据，也是**唯一**会变的量。
     *
     * 每条都带 [MemoryItem.eventId] 指回 [baseEvents] 里的一份事件。
     */
    private val items = MutableStateFlow(
        listOf(
            MemoryItem(1, 1L, "待办", "我要做", "把体检报告拍照发给李医生", "$today", at(0, 0), "我", ItemStatus.Pending, 2L),
            MemoryItem(2, 2L, "待办", "别人答应我", "对方答应周二下班前把评审材料发给我", "${today.plusDays(4)} 18:00", at(18, 0, date = today.plusDays(4)), "对方", ItemStatus.Pending, 6L),
            MemoryItem(3, 2L, "约定", null, "周三下午两点在三楼会议室开评审会", "${today.plusDays(5)} 14:00", at(14, 0, date = today.plusDays(5)), null, ItemStatus.Pending, 7L),
            MemoryItem(4, 2L, "决定", null, "预算按十二万上报、不再追加，因为加了领导不会批", null, null, null, ItemStatus.Pending, 8L),
            MemoryItem(5, 3L, "关键信息", null, "那家酸菜鱼店的订位电话是 86234567", null, null, null, ItemStatus.Pending, 11L),
            MemoryItem(6, 5L, "灵感", null, "回响的每日回顾可以加一个“今天说话最多的人”", null, null, "我", ItemStatus.Pending, 15L),
            MemoryItem(7, 5L, "约定", null, "跟老王的饭局改到下周四晚上七点", "${today.plusDays(6)} 19:00", at(19, 0, date = today.plusDays(6)), "老王", ItemStatus.Pending, 16L),
            MemoryItem(8, 5L, "待办", "我要做", "微信告诉老王：饭局改到下周四晚上七点", null, null, "我", ItemStatus.Pending, 16L),
            MemoryItem(9, 6L, "知识", null, "咖啡最好在起床后一个半小时再喝，太早喝会影响皮质醇", null, null, null, ItemStatus.Pending, 17L),
        ),
    )

    /** [date] 这天的示例事件。它挂的项由 [events] 按 [MemoryItem.eventId] 从 [items] 聚来 */
    private fun baseEvents(date: LocalDate) = listOf(
        MemoryEvent(
            6L, at(16, 5, date = date), at(16, 5, 20, date), "闲聊", "聊咖啡该什么时候喝",
            "有人说咖啡最好在起床后一个半小时再喝，太早喝会影响皮质醇，另一人说自己一直是起床就喝。",
            listOf("起床后一个半小时再喝咖啡更好"),
            emptyList(), null, "愉快", 2, false, emptyList(),
        ),
        MemoryEvent(
            5L, at(15, 40, date = date), at(15, 40, 30, date), "独白", "想到产品点子并改约饭局",
            "想到给回响的每日回顾加“今天说话最多的人”，并决定把跟老王的饭局改到下周四晚上七点，准备用微信告诉他。",
            listOf("每日回顾可加“今天说话最多的人”", "饭局改到下周四晚上七点"),
            listOf("老王"), null, "平静", 2, true, emptyList(),
        ),
        MemoryEvent(
            4L, at(14, 20, date = date), at(14, 20, 20, date), "媒体", "外放的理财节目",
            "外放的节目在讲如何在三十天内学会理财，提到把每月收入分成四份。",
            emptyList(), emptyList(), null, "平静", 1, false, emptyList(),
        ),
        MemoryEvent(
            3L, at(12, 5, date = date), at(12, 6, date = date), "闲聊", "午饭聊酸菜鱼",
            "两人吃饭时聊到这家酸菜鱼比上次那家好吃，提议下次带爸妈来，并记下订位电话。",
            listOf("这家酸菜鱼比上次好吃", "周末要提前订位"),
            listOf("爸妈"), null, "愉快", 3, false, emptyList(),
        ),
        MemoryEvent(
            2L, at(10, 30, date = date), at(10, 31, 10, date), "会议", "确认测试机与评审安排",
            "两人确认测试手机明天上午送到，评审定在周三下午两点三楼会议室，对方周二下班前发材料，预算按十二万报。",
            listOf(
                "测试手机明天上午送到",
                "评审：周三 14:00 三楼会议室",
                "对方周二下班前发材料",
                "预算按十二万上报",
            ),
            emptyList(), "三楼会议室", "平静", 2, true, emptyList(),
        ),
        MemoryEvent(
            1L, at(9, 12, date = date), at(9, 12, 20, date), "独白", "安排测试报告与体检报告",
            "打算先看回响的测试报告、下午跟老王过一遍，并提醒自己把体检报告拍照发给李医生。",
            listOf("先看回响测试报告", "下午跟老王过一遍", "体检报告发李医生"),
            listOf("老王", "李医生"), null, "平静", 2, true, emptyList(),
        ),
    )

    /**
     * A fixed snapshot built once when the repository is constructed, and nothing writes to it
     * afterwards. Its timestamp is 25 × 60,000 = 1,500,000 ms, which is 25 minutes before
     * construction time.
     */
    override val state: StateFlow<DigestState> =
        MutableStateFlow(DigestState(12, false, System.currentTimeMillis() - 25 * 60_000L, null, 18400L))

    /**
     * The date is compared with today, which was captured when the repository was constructed, not
     * when this is called. Every emission of items rebuilds all six events and fills each one with
     * the items whose eventId matches. With the seed data, event 5 gets items 6, 7 and 8, event 1
     * gets item 1, and event 4 gets an empty list.
     */
    override fun events(date: LocalDate): Flow<List<MemoryEvent>> = items.map { list ->
        // 示例事件只属于「今天」，其余日子返回空列表
        if (date != today) emptyList()
        else baseEvents(date).map { ev -> ev.copy(items = list.filter { it.eventId == ev.id }) }
    }

    /** 不论 [eventId]，都返回同一段示例转写 */
    override fun eventLines(eventId: Long): Flow<List<TranscriptLine>> = flowOf(
        listOf(
            TranscriptLine(1, at(10, 30, 15), at(10, 30, 18), "那个测试手机到了没有？", "0"),
            TranscriptLine(2, at(10, 30, 19), at(10, 30, 24), "还没到，物流显示明天上午送。", "1"),
            TranscriptLine(3, at(10, 30, 25), at(10, 30, 30), "行，那周三的评审你能准备好吗？", "0"),
            TranscriptLine(4, at(10, 30, 31), at(10, 30, 38), "可以，我周二下班前把材料发你。", "1"),
        )
    )

    /**
     * An item passes only if it is Pending and its category is 待办, 约定 or 备忘. With the seed data,
     * items 1, 2, 3, 7 and 8 pass, and 4, 5, 6 and 9 are excluded by category. Once setItemStatus
     * moves an item out of Pending, it drops out of the next emission.
     */
    override fun pendingItems(): Flow<List<MemoryItem>> = items.map { all ->
        all.filter { it.status == ItemStatus.Pending && it.category in setOf("待办", "约定", "备忘") }
    }

    /**
     * A null statuses argument turns off the status check, so only the category decides. An empty
     * categories set always produces an empty list.
     */
    override fun items(categories: Set<String>, statuses: Set<ItemStatus>?): Flow<List<MemoryItem>> =
        items.map { all ->
            all.filter { it.category in categories && (statuses == null || it.status in statuses) }
        }

    /** 真改内存里的项的状态，而非存根 */
    override fun setItemStatus(id: Long, status: ItemStatus) {
        // Each call builds a new list, and that new value is what makes the StateFlow emit. If the
        // id is unknown or the status is already set, the new list equals the old one, so
        // StateFlow suppresses the emission.
        items.value = items.value.map { if (it.id == id) it.copy(status = status) else it }
    }

    /**
     * Nothing is removed, so the event keeps appearing in events(today).
     */
    override fun deleteEvent(eventId: Long) { /* mock：无真持久化 */ }

    /**
     * Does nothing, so state keeps its construction-time values.
     */
    override fun runNow() { /* mock 里不做事 */ }

    /**
     * Ignored, so every event keeps the important flag hardcoded in baseEvents.
     */
    override fun setImportant(eventId: Long, important: Boolean) { /* mock：无真数据，忽略 */ }
}
