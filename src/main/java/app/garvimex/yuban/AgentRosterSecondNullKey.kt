/*
 * Returns null for every input, whatever argument it is given.
 */
package app.garvimex.yuban

private object AgentRosterSecondNullKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
