/*
 * Empty callback; invoking it has no effect on any state.
 */
package app.garvimex.yuban

internal object ReminderNoOp3 : Function0<Unit> {
    override fun invoke() {
    }
}
