/*
 * Immutable pair of a Long id and its Int repeat count.
 */
package app.garvimex.data

data class ItemRepeatCount(
    val id: Long,
    val repeats: Int
)
