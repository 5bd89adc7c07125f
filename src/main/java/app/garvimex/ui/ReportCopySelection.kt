/*
 * Module-internal value pairing a text string with a list of ReportCopyBlock entries, compared
 * field by field.
 */
package app.garvimex.ui

internal data class ReportCopySelection(
    val text: String,
    val blocks: List<ReportCopyBlock>,
)
