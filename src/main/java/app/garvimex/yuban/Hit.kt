/*
 * One matched link: a half-open span [start, end), its label and URL.
 */
package app.garvimex.yuban

internal data class Hit(val start: Int, val end: Int, val label: String, val url: String)
