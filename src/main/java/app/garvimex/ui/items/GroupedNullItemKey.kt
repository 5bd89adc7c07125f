/*
 * Maps any argument, including null, to null without reading it.
 */
package app.garvimex.ui.items

internal object GroupedNullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
