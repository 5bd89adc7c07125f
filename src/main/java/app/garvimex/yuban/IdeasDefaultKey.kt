/*
 * A key function that returns null for every item it receives.
 */
package app.garvimex.yuban

internal object IdeasDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
