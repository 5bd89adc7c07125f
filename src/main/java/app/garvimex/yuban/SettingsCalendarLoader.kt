/*
 * Fetches the writable system calendars. Any failure becomes an empty list plus a message in
 * loadError.
 */
package app.garvimex.yuban

import android.content.Context
import app.garvimex.yuban.calendar.AndroidSystemCalendar
import app.garvimex.yuban.calendar.PrefsCalendarSelectionStore
import app.garvimex.yuban.calendar.SystemCalendarInfo
import kotlin.jvm.internal.Ref

/**
 * 加载可写系统日历列表；失败时写入 [loadError] 并返回空列表。
 */
internal suspend fun loadWritableCalendars(
    context: Context,
    store: PrefsCalendarSelectionStore,
    loadError: Ref.ObjectRef<String?>,
): List<SystemCalendarInfo> {
    val result = runCatching {
        AndroidSystemCalendar(context, store).writableCalendars()
    }
    // On failure the exception's message goes into loadError, or fixed text when the exception has
    // no message.
    return result.getOrElse { e ->
        loadError.element = e.message ?: "读取系统日历失败"
        emptyList()
    }
}
