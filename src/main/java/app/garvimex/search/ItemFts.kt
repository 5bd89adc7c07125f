/*
 * Pairs an item id with its content text.
 */
package app.garvimex.search

data class ItemFts(val id: Long, val content: String)
