/*
 * Renders one recurring-reminder card for a lazy list slot and connects its four callbacks to
 * action objects. Each callback builds its action only when it fires and then runs it at once.
 * Each action gets the tapped row plus the repository, preferences, store and Compose state it
 * needs. Only apply and skip receive today and overridesTick.
 */
package app.garvimex.yuban

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.garvimex.recurrence.RecurrenceRepository
import java.time.LocalDate

/** 循环提醒列表的懒加载 item 槽位：提醒卡片 + 四个回调。 */
internal class RecurringTodayReminderItem(
    private val items: List<Any?>,
    private val recurrence: RecurrenceRepository,
    private val prefs: SharedPreferences,
    private val store: YuBanStore,
    private val openedTaskId: MutableState<String?>,
    private val openedFocus: MutableState<Boolean>,
    private val manage: MutableState<Boolean>,
    private val today: MutableState<LocalDate>,
    private val overridesTick: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items and the element must be a ReminderRow; otherwise the
        // lookup or the cast throws.
        val row = items[index] as ReminderRow
        // The row is captured here, so every callback acts on this slot's own row.
        ReminderCard(
            row = row,
            onOpen = {
                ReminderPrimaryAction(row, recurrence, openedTaskId, openedFocus, manage)()
            },
            onApply = {
                CompleteReminderAction(row, recurrence, prefs, store, today, overridesTick)()
            },
            onSkipReschedule = {
                SkipReminderOccurrenceAction(row, recurrence, prefs, today, overridesTick)()
            },
            onDelete = { DeleteOrManageReminderAction(row, store, manage)() },
        )
    }
}
