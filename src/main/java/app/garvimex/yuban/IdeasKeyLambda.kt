/*
 * Returns key applied to the item at a numeric index in items.
 */
package app.garvimex.yuban

internal class IdeasKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
