/*
 * Immutable value holding an id, title and text; equality and hashing compare all three fields.
 */
package app.garvimex.ui

data class ReportCopyBlock(
    val id: String,
    val title: String,
    val text: String,
)
