/*
 * Holds a shared audio item's name, optional modification time and source.
 */
package app.garvimex.importer

data class SharedAudio(
    val name: String,
    val modified: Long?,
    val source: String = "",
)
