/*
 * Binds one thing to an open callback, so a call with no arguments passes that thing on.
 */
package app.garvimex.ui.things

import app.garvimex.things.Thing

/** 打开物品。 */
internal class ThingOpenAction(
    private val onOpen: (Thing) -> Unit,
    private val t: Thing,
) : () -> Unit {
    override fun invoke() {
        this.onOpen.invoke(this.t)
    }
}
