/*
 * Groups one day's memory items into mentioned, due, done and notes lists.
 */
package app.garvimex.digest

data class DayItems(
    val mentioned: List<MemoryItem>,
    val due: List<MemoryItem>,
    val done: List<MemoryItem>,
    val notes: List<MemoryItem>,
)
