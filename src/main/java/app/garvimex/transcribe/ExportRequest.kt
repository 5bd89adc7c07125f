/*
 * Which segments to export under what title, with output options.
 */
package app.garvimex.transcribe

data class ExportRequest(
    val segmentIds: List<Long>,
    val title: String,
    val includeText: Boolean = true,
    val includeSrt: Boolean = true,
    val skipMedia: Boolean = true,
)
