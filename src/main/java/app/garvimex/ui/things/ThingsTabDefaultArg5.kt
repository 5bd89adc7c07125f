/*
 * A function object that ignores any argument and always returns null.
 */
package app.garvimex.ui.things

object ThingsTabDefaultArg5 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
