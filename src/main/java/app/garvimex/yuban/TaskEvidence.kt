/*
 * Holds one piece of evidence attached to a task; a missing, blank or any-case "web" kind counts
 * as web.
 */
package app.garvimex.yuban

data class TaskEvidence(
    val id: String? = null,
    val url: String,
    val kind: String? = null,
    val title: String? = null,
    val excerpt: String? = null,
) {
    val isWeb: Boolean get() = kind.isNullOrBlank() || kind.equals("web", true)
}
