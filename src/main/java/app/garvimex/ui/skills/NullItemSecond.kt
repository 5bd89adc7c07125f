/*
 * Like NullItemFirst, it returns null whatever item it gets.
 */
package app.garvimex.ui.skills

object NullItemSecond : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
