/*
 * Key function that returns null for every item it is given.
 */
package app.garvimex.yuban

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
