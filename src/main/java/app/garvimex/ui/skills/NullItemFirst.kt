/*
 * A single shared function that returns null for any input.
 */
package app.garvimex.ui.skills

/** 默认 contentType：对任何条目都返回 null。 */
object NullItemFirst : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
