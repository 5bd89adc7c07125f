/*
 * Gives every row a null key, whatever the row holds.
 */
package app.garvimex.yuban

internal object ReminderNullKey : Function1<ReminderRow, String?> {
    override fun invoke(item: ReminderRow): String? = null
}
