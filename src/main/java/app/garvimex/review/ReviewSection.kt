/*
 * A titled review section holding text lines and nullable event ids.
 */
package app.garvimex.review

data class ReviewSection(
    val title: String,
    val lines: List<String>,
    val eventIds: List<Long?>,
)
