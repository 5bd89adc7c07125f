/*
 * Timed means a dueAt plus dueText longer than a bare YYYY-MM-DD date.
 */
package app.garvimex.digest

val MemoryItem.hasTime: Boolean get() = dueAt != null && (dueText?.length ?: 0) > 10
