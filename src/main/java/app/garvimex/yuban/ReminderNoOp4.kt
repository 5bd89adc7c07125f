/*
 * Does nothing when invoked; usable wherever a callback is required.
 */
package app.garvimex.yuban

internal object ReminderNoOp4 : Function0<Unit> {
    override fun invoke() {
    }
}
