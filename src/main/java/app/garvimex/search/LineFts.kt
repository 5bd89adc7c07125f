/*
 * Pairs a row id with its text as a plain immutable value.
 */
package app.garvimex.search

data class LineFts(val id: Long, val text: String)
