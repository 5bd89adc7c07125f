/*
 * Renders one reminder card for a lazy list slot. The slot index picks a row from the shared items
 * list, and a tap on the card builds an action from the manage flag and runs it at that moment.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 提醒卡片 item 槽位：打开回调只依赖 [manage]，其余三个回调不捕获任何状态。 */
internal class RecurringLaterReminderItem(
    private val items: List<Any?>,
    private val manage: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index] as ReminderRow
        ReminderCard(
            row = row,
            onOpen = { ShowManageAction(manage)() },
            onApply = { ReminderNoOp2() },
            onSkipReschedule = { ReminderNoOp3() },
            onDelete = { ReminderNoOp4() },
        )
    }
}
