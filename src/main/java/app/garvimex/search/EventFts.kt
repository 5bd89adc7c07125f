/*
 * Holds one event's id, title, summary and points text together.
 */
package app.garvimex.search

data class EventFts(val id: Long, val title: String, val summary: String, val points: String)
