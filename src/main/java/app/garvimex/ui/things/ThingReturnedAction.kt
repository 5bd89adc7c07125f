/*
 * Binds one thing to a returned callback, so a call with no arguments hands that thing to the
 * callback.
 */
package app.garvimex.ui.things

import app.garvimex.things.Thing

/** 把物品记为已归还。 */
internal class ThingReturnedAction(
    private val onReturned: (Thing) -> Unit,
    private val t: Thing,
) : () -> Unit {
    override fun invoke() {
        this.onReturned.invoke(this.t)
    }
}
