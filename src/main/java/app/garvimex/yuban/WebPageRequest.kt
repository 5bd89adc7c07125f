/*
 * Carries a web page URL together with an optional title.
 */
package app.garvimex.yuban

data class WebPageRequest(
    val url: String,
    val title: String? = null,
)
