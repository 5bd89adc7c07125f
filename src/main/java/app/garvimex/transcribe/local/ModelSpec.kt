/*
 * Describes one downloadable model: archive location, sizes, hashes, extracted file name, tokens
 * requirement and alternative URLs.
 */
package app.garvimex.transcribe.local

data class ModelSpec(
    val id: String,
    val url: String,
    val archiveBytes: Long,
    val archiveHash: String,
    val modelName: String,
    val modelBytes: Long,
    val modelHash: String,
    val needsTokens: Boolean = true,
    val fallbackUrls: List<String> = emptyList(),
)
