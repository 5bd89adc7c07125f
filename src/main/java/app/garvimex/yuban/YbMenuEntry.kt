/*
 * Holds one menu entry's label, optional danger flag and click action.
 */
package app.garvimex.yuban

data class YbMenuEntry(val label: String, val danger: Boolean = false, val onClick: () -> Unit)
