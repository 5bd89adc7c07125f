/*
 * Renders one task reminder card per lazy list slot. Each of its four callbacks creates an action
 * for the tapped row when it fires and runs it. The actions share the preferences, store,
 * opened-task state and overridesTick.
 */
package app.garvimex.yuban

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 提醒列表的懒加载 item 槽位：提醒卡片 + 四个回调。 */
internal class TaskReminderItem(
    private val items: List<Any?>,
    private val prefs: SharedPreferences,
    private val store: YuBanStore,
    private val openedTaskId: MutableState<String?>,
    private val openedFocus: MutableState<Boolean>,
    private val overridesTick: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is out of range or the element is not a ReminderRow.
        val row = items[index] as ReminderRow
        ReminderCard(
            row = row,
            onOpen = { OpenReminderAction(row, openedTaskId, openedFocus)() },
            onApply = { MarkReminderDoneAction(row, prefs, store, overridesTick)() },
            onSkipReschedule = {
                SkipReminderAction(row, prefs, overridesTick)()
            },
            onDelete = { DeleteReminderAction(row, store)() },
        )
    }
}
