/*
 * Data holder pairing a base string with a list of id strings.
 */
package app.garvimex.transcribe

data class RemoteModels(
    val base: String,
    val ids: List<String>
)
