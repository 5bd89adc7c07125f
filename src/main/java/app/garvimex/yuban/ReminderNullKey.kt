package app.garvimex.yuban

private object ReminderNullKey : Function1<ReminderRow, String?> {
    override fun invoke(item: ReminderRow): String? = null
}
