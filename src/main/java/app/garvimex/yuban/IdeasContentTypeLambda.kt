/*
 * Looks up the item at a numeric index and returns contentType applied to it.
 */
package app.garvimex.yuban

internal class IdeasContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
