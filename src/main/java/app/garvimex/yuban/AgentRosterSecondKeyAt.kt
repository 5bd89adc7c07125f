/*
 * Looks up items[i] and applies the key function to it.
 */
package app.garvimex.yuban

private class AgentRosterSecondKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
