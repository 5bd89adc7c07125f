/*
 * Holds an artifact's id, title, kind and a summary that may be null.
 */
package app.garvimex.yuban

data class ArtifactItem(
    val id: String,
    val title: String,
    val summary: String?,
    val kind: String,
)
