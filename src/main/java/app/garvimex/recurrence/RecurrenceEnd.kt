package app.garvimex.recurrence

/** 循环规则的结束方式。 */
enum class RecurrenceEnd(val title: String) {
    /** 永不结束。 */
    Never("永不"),

    /** 到某天（含）结束 —— 用 endDate。 */
    Until("到某天"),

    /** 共 N 次 —— 用 maxCount。 */
    Count("共 N 次"),
}
