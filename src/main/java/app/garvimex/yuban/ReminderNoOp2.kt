/*
 * A callback that does nothing, for slots where no action applies.
 */
package app.garvimex.yuban

internal object ReminderNoOp2 : Function0<Unit> {
    override fun invoke() {
    }
}
