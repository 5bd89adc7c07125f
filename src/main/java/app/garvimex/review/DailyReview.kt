package app.garvimex.review

import java.time.LocalDate

/** 某天的一篇每日速览。 */
data class DailyReview(
    val date: LocalDate,
    val brief: String,
    val sections: List<ReviewSection>,
    val generatedAt: Long,
)
