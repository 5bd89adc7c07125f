/*
 * Immutable id, label and URL triple describing one proxy endpoint.
 */
package app.garvimex.yuban

data class OpenCodeEndpoint(
    val id: String,
    val label: String,
    val url: String,
)
