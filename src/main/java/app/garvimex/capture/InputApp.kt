/*
 * Pairs an app's package name with its display label.
 */
package app.garvimex.capture

data class InputApp(val packageName: String, val label: String)
