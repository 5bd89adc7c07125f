/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.garvimex.yuban

object TodoItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
