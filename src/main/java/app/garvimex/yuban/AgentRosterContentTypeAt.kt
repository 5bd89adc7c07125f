/*
 * Maps a list index to the content type of that item.
 */
package app.garvimex.yuban

private class AgentRosterContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
