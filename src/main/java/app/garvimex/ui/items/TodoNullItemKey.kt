/*
 * Maps any non-null argument to null without reading it.
 */
package app.garvimex.ui.items

internal object TodoNullItemKey : (Any) -> Any? {
    override fun invoke(p1: Any) = null
}
