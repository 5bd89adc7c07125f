package app.garvimex.ui.today

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** 时间线多选状态 */
class TimelineSelection {
    var active by mutableStateOf(false)
        private set
    var ids by mutableStateOf<Set<Long>>(emptySet())
        private set
    var anchor by mutableStateOf<Long?>(null)
        private set

    // 每条报到自己的区域；version 每次变更递增
    val bounds: SnapshotStateMap<Long, Rect> = mutableStateMapOf()
    var version by mutableIntStateOf(0)
        private set

    /** 进入多选，以该项为首选和锚点 */
    fun start(id: Long) {
        active = true
        ids = setOf(id)
        anchor = id
        version++
    }

    fun exit() {
        active = false
        ids = emptySet()
        anchor = null
        version++
    }

    /** 自由增删；新增时锚跟随到该项 */
    fun toggle(
        id: Long,
        order: List<Long>,
    ) {
        if (id in ids) {
            ids = ids - id
            if (anchor == id) {
                // 锚被删：退到按列表顺序最近的已选项
                val i = order.indexOf(id)
                // If id is not in order, i is -1, so distances are measured from the top. This is
                // null when nothing stays selected.
                anchor = ids.minByOrNull { abs(order.indexOf(it) - i) }
            }
        } else {
            ids = ids + id
            anchor = id
        }
        version++
    }

    /** 把锚到目标的连续范围增补进已选（不取消已选），锚移到目标 */
    fun rangeTo(
        id: Long,
        order: List<Long>,
    ) {
        // 锚不在列表里时以目标自身为起点
        val fromIndex = (anchor?.let(order::indexOf)?.takeIf { it >= 0 } ?: order.indexOf(id))
        val toIndex = order.indexOf(id)
        if (toIndex < 0) return
        val lo = min(fromIndex, toIndex)
        val hi = max(fromIndex, toIndex)
        // Inclusive on both ends: anchor index 2 and target 5 add indices 2, 3, 4 and 5.
        ids = ids + order.subList(lo, hi + 1)
        anchor = id
        version++
    }

    fun addAll(more: List<Long>) {
        ids = ids + more
        // An empty list keeps the current anchor.
        anchor = more.lastOrNull() ?: anchor
        version++
    }

    fun removeAll(less: List<Long>) {
        ids = ids - less.toSet()
        if (anchor in less) anchor = ids.lastOrNull()
        version++
    }

    fun setAll(
        order: List<Long>,
        on: Boolean,
    ) {
        ids = if (on) order.toSet() else emptySet()
        anchor = if (on) order.lastOrNull() else null
        version++
    }

    /** 剔除不在当前列表中的 id；锚不在列表中时退到最后一个已选项 */
    fun retain(order: List<Long>) {
        val inList = ids.filter { it in order }.toSet()
        // Leaves all state and version untouched when every selected id is still listed.
        if (inList != ids) {
            ids = inList
            if (anchor !in order) anchor = inList.lastOrNull()
        }
    }

    /**
     * 在完全可见的条目中找连选目标：锚之后有可见条目时取最后一个，否则取锚之前的第一个；
     * 锚到目标的范围已全部选中时返回 null。
     */
    fun reachTarget(
        order: List<Long>,
        visibleTop: Float,
        visibleBottom: Float,
    ): Long? {
        val anchorIdx = anchor?.let(order::indexOf)?.takeIf { it >= 0 } ?: return null
        val dest =
            order.withIndex()
                .filter { (_, id) ->
                    val b = bounds[id] ?: return@filter false
                    // Partly clipped rows and rows that have not reported bounds are never
                    // targets.
                    b.top >= visibleTop && b.bottom <= visibleBottom
                }.takeIf { it.isNotEmpty() }
                ?.let {
                    when {
                        // Targets after the anchor win over targets before it.
                        it.last().index > anchorIdx -> it.last()
                        it.first().index < anchorIdx -> it.first()
                        else -> return null
                    }
                } ?: return null
        return dest.value.takeIf {
            order
                .subList(min(anchorIdx, dest.index), max(anchorIdx, dest.index) + 1)
                .any { id -> id !in ids } // 范围内已全选则吞掉
        }
    }
}
