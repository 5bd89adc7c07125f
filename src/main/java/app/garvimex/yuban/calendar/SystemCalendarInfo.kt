package app.garvimex.yuban.calendar

/**
 * SystemCalendarInfo：系统日历源的描述信息，供 UI 选择器展示「哪个日历 + 属于哪个账户」。
 * [id] = CalendarContract.Calendars._ID；
 * [displayName] = CALENDAR_DISPLAY_NAME（如 "工作"）；
 * [accountName] = ACCOUNT_NAME（如 "me@example.com" / "Google"）；
 * [accountType] = ACCOUNT_TYPE（如 ACCOUNT_TYPE_LOCAL / com.google）；
 * [accessLevel] = CALENDAR_ACCESS_LEVEL（≥ CAL_ACCESS_CONTRIBUTOR 才可写）；
 * [visible] = VISIBLE（被用户在系统隐藏则不算可写）。
 */
data class SystemCalendarInfo(
    val id: Long,
    val displayName: String,
    val accountName: String,
    val accountType: String,
    val accessLevel: Int,
    val visible: Boolean,
) {
    /** 是否可作为同步目标：可见 + ≥ contributor（500）才能插入事件。 */
    val isWritable: Boolean get() = visible && accessLevel >= 500

    /** 是否本地 / 离线账户（账户类型为 LOCAL，或显示名 / 账户名包含 LOCAL_HINTS 中的词）。 */
    val isLocal: Boolean
        get() {
            // An account type of "LOCAL" counts as local on its own. Otherwise any hint found in
            // either name, ignoring case, marks the calendar local.
            if (accountType.equals("LOCAL", ignoreCase = true)) return true
            return CalendarChoice.LOCAL_HINTS.any { hint ->
                displayName.contains(hint, ignoreCase = true)
            } || CalendarChoice.LOCAL_HINTS.any { hint ->
                accountName.contains(hint, ignoreCase = true)
            }
        }

    /** 给 UI 的展示标签：优先「日历名（账户名）」；日历名缺失用账户名，全缺失用 #id。 */
    val label: String
        get() = when {
            // Blank displayName and blank accountName with id 7 gives "日历 #7".
            displayName.isBlank() -> accountName.ifBlank { "日历 #$id" }
            // "Work" with account "work" gives just "Work", because case-insensitive equality
            // stops a label like "Work（work）".
            accountName.isNotBlank() && !accountName.equals(displayName, ignoreCase = true) ->
                "$displayName（$accountName）"
            else -> displayName
        }
}
