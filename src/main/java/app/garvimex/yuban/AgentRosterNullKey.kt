/*
 * Key function that ignores its argument and always returns null.
 */
package app.garvimex.yuban

private object AgentRosterNullKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
