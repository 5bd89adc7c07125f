/*
 * Holds multi-select state for timeline rows, plus the Compose pieces that drive it.
 * TimelineSelection keeps the active flag, the selected ids, an anchor id, and a map of each row's
 * bounds in root coordinates, which rows fill through trackRow. It stores no list order, so
 * callers pass the current order to toggle, rangeTo, setAll, retain and reachTarget. reachTarget
 * reads the bounds map to pick the row shown by ReachHereChip, and a tap on that chip reports the
 * row to onReach. SelectBottomBar exits or bulk-selects through the class, and BatchDeleteSheet
 * confirms a deletion and shows its progress.
 */
package app.garvimex.ui.today

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 时间线多选状态 */
class TimelineSelection {
    /**
     * Only start sets this true and only exit sets it false; SelectBottomBar's visibility follows
     * it.
     */
    var active by mutableStateOf(false)
        private set
    /**
     * Each change assigns a new immutable set instead of mutating one, so the state write is what
     * notifies readers.
     */
    var ids by mutableStateOf<Set<Long>>(emptySet())
        private set
    /**
     * Ranges grow from this id. It is null before start, after exit, or when no selected id is
     * left to fall back to.
     */
    var anchor by mutableStateOf<Long?>(null)
        private set

    // 每条报到自己的区域；version 每次变更递增
    val bounds: SnapshotStateMap<Long, Rect> = mutableStateMapOf()
    /**
     * retain is the one mutator that does not bump this.
     */
    var version by mutableIntStateOf(0)
        private set

    /** 进入多选，以该项为首选和锚点 */
    fun start(id: Long) {
        // Replaces any earlier selection with this single id.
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
                // Distances come from list positions; ties go to the first id in the set's
                // iteration order, and an empty set gives null. Example: order [10,20,30,40], ids
                // {10,30,40} after dropping anchor 20 at index 1: distances 1, 1, 2, so the anchor
                // becomes 10.
                anchor = ids.minByOrNull { abs(order.indexOf(it) - i) }
            }
        } else {
            // A newly added id always becomes the anchor.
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
        // A target missing from the order returns before fromIndex is used, leaving ids, anchor
        // and version unchanged.
        val toIndex = order.indexOf(id)
        if (toIndex < 0) return
        val lo = min(fromIndex, toIndex)
        val hi = max(fromIndex, toIndex)
        // subList's end is exclusive, hence hi + 1. Example: order [a,b,c,d,e], anchor b (1),
        // target e (4): adds b..e and keeps any ids selected outside that span.
        ids = ids + order.subList(lo, hi + 1)
        anchor = id
        version++
    }

    /**
     * Ids outside the current order stay selected.
     */
    fun addAll(more: List<Long>) {
        ids = ids + more
        // The anchor moves to the last added id; an empty list keeps the anchor but still bumps
        // version.
        anchor = more.lastOrNull() ?: anchor
        version++
    }

    fun removeAll(less: List<Long>) {
        ids = ids - less.toSet()
        // The fallback is the last id in the remaining set's iteration order, or null when nothing
        // remains.
        if (anchor in less) anchor = ids.lastOrNull()
        version++
    }

    fun setAll(
        order: List<Long>,
        on: Boolean,
    ) {
        // Replaces the whole selection; turning off also clears the anchor.
        ids = if (on) order.toSet() else emptySet()
        anchor = if (on) order.lastOrNull() else null
        version++
    }

    /** 剔除不在当前列表中的 id；锚不在列表中时退到最后一个已选项 */
    fun retain(order: List<Long>) {
        // Writes only when something was actually dropped, and never bumps version.
        val inList = ids.filter { it in order }.toSet()
        if (inList != ids) {
            ids = inList
            // The anchor is replaced only when it is no longer in the list, even if it survived in
            // ids.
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
        // No anchor, or an anchor absent from the order, gives no target.
        val anchorIdx = anchor?.let(order::indexOf)?.takeIf { it >= 0 } ?: return null
        val dest =
            order.withIndex()
                .filter { (_, id) ->
                    val b = bounds[id] ?: return@filter false
                    // Only rows lying wholly inside the band count; rows with no reported bounds
                    // are skipped.
                    b.top >= visibleTop && b.bottom <= visibleBottom
                }.takeIf { it.isNotEmpty() }
                ?.let {
                    // Rows below the anchor win, taking the farthest one. Example: anchor at 5
                    // with fully visible indices 2..8 gives 8; visible 1..4 gives 1; only 5
                    // visible gives null.
                    when {
                        it.last().index > anchorIdx -> it.last()
                        it.first().index < anchorIdx -> it.first()
                        else -> return null
                    }
                } ?: return null
        // Example: anchor 5, target 8, and ids already hold every id at 5..8, so the result is
        // null and the chip stays hidden.
        return dest.value.takeIf {
            order
                .subList(min(anchorIdx, dest.index), max(anchorIdx, dest.index) + 1)
                .any { id -> id !in ids } // 范围内已全选则吞掉
        }
    }
}

/** Selection checkbox. Empty ring →
 *  accent fill + white tick, with a light spring on the state change. */
@Composable
fun SelectCircle(selected: Boolean) {
    val colors = Rs.colors
    val bg by animateColorAsState(
        if (selected) colors.accent else Color.Transparent,
        label = "selBg",
    )
    // The low damping ratio makes the circle overshoot and settle when it grows to full size;
    // unselected it rests slightly shrunk at 0.92.
    val pop by animateFloatAsState(
        if (selected) 1f else 0.92f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f),
        label = "selPop",
    )
    // The outline ring is drawn only while unselected; when selected the accent fill replaces it.
    Box(
        Modifier
            .size(22.dp)
            .scale(pop)
            .clip(CircleShape)
            .background(bg)
            .then(
                if (selected) Modifier
                else Modifier.border(1.5.dp, colors.textTertiary, CircleShape),
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Text("✓", color = Color.White, style = RsType.caption.copy(fontWeight = FontWeight.Bold))
        }
    }
}

/** Rows report their root bounds into the selection registry and drop them
 *  again when they leave the composition. */
@Composable
fun Modifier.trackRow(selection: TimelineSelection, id: Long): Modifier {
    // Keyed by id, so the entry is removed when the row leaves composition or the row's id
    // changes.
    DisposableEffect(id) { onDispose { selection.bounds.remove(id) } }
    // Runs again whenever the row's position changes, so scrolling keeps the registry current for
    // reachTarget and ReachHereChip.
    return this.onGloballyPositioned { selection.bounds[id] = it.boundsInRoot() }
}

/**
 * Text-only tappable used in the bar's top row.
 */
@Composable
private fun BarText(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        color = color,
        style = RsType.body.copy(fontWeight = FontWeight.Medium),
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .springClick(onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

/** Bottom floating action bar while selecting (count · all · cancel on top,
 *  the actions below). Reports its top edge in root coords via [onTop]. */
@Composable
fun BoxScope.SelectBottomBar(
    selection: TimelineSelection,
    order: List<Long>,
    bottomPadding: Dp,
    onTop: (Float) -> Unit,
    onRedo: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit = {},
    onMerge: () -> Unit = {},
) {
    val colors = Rs.colors
    // The whole bar enters and leaves with selection.active, sliding by its own full height.
    AnimatedVisibility(
        visible = selection.active,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) {
        val n = selection.ids.size
        // False for an empty order, so the toggle then reads 全选.
        val allChecked = order.isNotEmpty() && order.all { it in selection.ids }
        // onTop receives the card's top edge after the outer padding and shadow, not the inner 10
        // dp padding.
        Column(
            Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = bottomPadding + 12.dp)
                .fillMaxWidth()
                .shadow(
                    if (colors.isDark) 0.dp else 16.dp,
                    RoundedCornerShape(26.dp),
                    ambientColor = colors.shadow,
                    spotColor = colors.shadow,
                )
                .clip(RoundedCornerShape(26.dp))
                .background(colors.card)
                .onGloballyPositioned { onTop(it.boundsInRoot().top) }
                .padding(10.dp),
        ) {
            // Row 1: the escape hatch + bulk select
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clears ids and anchor as well as hiding the bar.
                BarText("✕", colors.textSecondary) { selection.exit() }
                Text(
                    if (n == 0) "选择要处理的事" else "已选 $n 件",
                    style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.text,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // A single event can't be merged — appears from 2 selected
                AnimatedVisibility(
                    visible = n >= 2,
                    enter = fadeIn() + scaleIn(initialScale = 0.8f),
                    exit = fadeOut() + scaleOut(targetScale = 0.8f),
                ) {
                    BarText("合并", colors.accent, onMerge)
                }
                BarText(if (allChecked) "全不选" else "全选", colors.accent) {
                    // removeAll drops only ids in the current order. addAll keeps any others and
                    // moves the anchor to the order's last id.
                    if (allChecked) selection.removeAll(order) else selection.addAll(order)
                }
            }
            // Row 2: the verbs, equal weight with a slightly wider 删除
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every verb is disabled at zero selected; BarChip then ignores the tap.
                BarChip("重做", colors.accentSoft, colors.accent, n > 0, Modifier.weight(1f), onRedo)
                BarChip("复制", colors.background, colors.text, n > 0, Modifier.weight(1f), onCopy)
                BarChip("导出", colors.accent, Color.White, n > 0, Modifier.weight(1f), onExport)
                // No empty "删除 0 件" when nothing's ticked
                BarChip(
                    if (n > 0) "删除 $n 件" else "删除",
                    colors.critical, Color.White, n > 0, Modifier.weight(1.2f), onDelete,
                )
            }
        }
    }
}

/**
 * Disabled chips fade to 0.4 alpha, multiplied into the background's own alpha so translucent
 * colors keep their ratio. The click modifier still receives taps, but onClick is not called.
 */
@Composable
private fun BarChip(
    text: String, bg: Color, fg: Color, enabled: Boolean, modifier: Modifier, onClick: () -> Unit,
) {
    val alpha by animateFloatAsState(if (enabled) 1f else 0.4f, label = "chipAlpha")
    Box(
        modifier
            .clip(CircleShape)
            .background(bg.copy(alpha = bg.alpha * alpha))
            .springClick { if (enabled) onClick() }
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = fg.copy(alpha = alpha),
            maxLines = 1,
            style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Reach-here chip: shown next to the row of [target], vertically centred on
 *  that row relative to [originY]. The last target is kept while the chip
 *  hides; tapping it reports that row to [onReach]. */
@Composable
fun BoxScope.ReachHereChip(
    target: Long?,
    selection: TimelineSelection,
    originY: Float,
    upward: Boolean,
    onReach: (Long) -> Unit,
) {
    val colors = Rs.colors
    var last by remember { mutableStateOf<Long?>(null) }
    // Written during composition, so after the target turns null the chip keeps its position and
    // tap row through the exit animation.
    if (target != null) last = target
    // If that row has no registered bounds, y is null and the chip is hidden.
    val y = last?.let { selection.bounds[it]?.center?.y }
    // Zero until the chip is first measured, so the first frame is not centred.
    var chipHeight by remember { mutableIntStateOf(0) }

    AnimatedVisibility(
        visible = target != null && y != null,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .offset {
                // Example: row center at 900 px, originY 200, chip 40 px tall gives 900 − 200 − 20
                // = 680 px down from the box's top.
                IntOffset(
                    0,
                    ((y ?: 0f) - originY - chipHeight / 2f).roundToInt(),
                )
            }
            .padding(end = 30.dp),
        enter = scaleIn(initialScale = 0.6f, animationSpec = spring(dampingRatio = 0.55f, stiffness = 400f)) +
            fadeIn(),
        exit = scaleOut(targetScale = 0.8f) + fadeOut(),
    ) {
        // Reports last rather than target, so a tap during the hide animation still acts on the
        // row it showed.
        Row(
            Modifier
                .onSizeChanged { chipHeight = it.height }
                .shadow(
                    if (colors.isDark) 0.dp else 10.dp,
                    CircleShape,
                    ambientColor = colors.accent,
                    spotColor = colors.accent,
                )
                .clip(CircleShape)
                .background(colors.accent)
                .springClick { last?.let(onReach) }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the arrow depends on upward; the row reported is the same either way.
            Text(
                if (upward) "↑ 选到这儿" else "↓ 选到这儿",
                color = Color.White,
                style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** Guarded bulk-delete confirmation. [progress] is set while running. */
@Composable
fun BatchDeleteSheet(
    count: Int,
    progress: Int?,
    error: String? = null,
    detail: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only picks which subtitle describes what the deletion removes.
    val privacyReady = AppGraph.isPrivacyReady
    // Swiping or tapping outside does nothing while progress is set.
    RsSheet(
        title = "删除 $count 件事？",
        subtitle = if (privacyReady) {
            "删除这些事件、关联原话和录音。已确认寻物记录、回顾和问问历史保留；删除后无法恢复。"
        } else {
            "会从时间线里删掉这些事，原话还在原话页里。"
        },
        onDismiss = { if (progress == null) onDismiss() }, // can't bail mid-run
    ) {
        if (error != null) {
            Text(error, color = Rs.colors.critical, style = RsType.subhead)
        }
        if (progress != null) {
            // coerceAtLeast prevents a division by zero when count is 0. Example: progress 3 of
            // count 12 draws 0.25.
            LinearProgressIndicator(
                progress = { progress.toFloat() / count.coerceAtLeast(1) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(CircleShape),
                color = Rs.colors.critical,
                trackColor = Rs.colors.critical.copy(alpha = 0.12f),
            )
            Text(
                "正在处理 $progress / $count",
                color = Rs.colors.textSecondary,
                style = RsType.subhead,
            )
            if (detail != null) {
                Text(
                    detail,
                    color = Rs.colors.textSecondary,
                    style = RsType.caption,
                )
            }
        } else {
            // The confirm and cancel buttons appear only while no run is in progress.
            ActionButton("删除 $count 件", ActionKind.Danger, onClick = onConfirm)
            ActionButton("取消", ActionKind.Secondary, onClick = onDismiss)
        }
    }
}
