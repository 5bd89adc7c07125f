/*
 * Turns a skill run result into a notification title, body and deep link, then hands them to a
 * Notifier. The from factory picks the wording by result kind. A single card gets its own title,
 * summary and card link. Several cards get a count and the day link. Empty or failed runs show
 * their reason with the day link.
 */
package app.garvimex.skills

import app.garvimex.push.Notifier
import java.time.LocalDate

data class SkillGenerationNotice(
    val title: String,
    val body: String,
    val link: String,
) {
    suspend fun send(notifier: Notifier) {
        notifier.send(title, body, link)
    }

    companion object {
        fun from(
            name: String,
            date: LocalDate,
            result: SkillRunResult,
        ): SkillGenerationNotice {
            // Deep link to the given date, used in every case except a single card.
            val day = "garvimex://day?open=day&date=$date"
            return when (result) {
                is SkillRunResult.Cards -> {
                    // An empty card list takes the multi-card branch, so the body reads as a count
                    // of zero.
                    val title = if (result.cards.size == 1) {
                        "${SkillCardPush.title(result.cards.single())} 已生成"
                    } else {
                        "${name}已生成"
                    }
                    val body = if (result.cards.size == 1) {
                        // Falls back to the card title when the summary is empty or only
                        // whitespace.
                        result.cards.single().summary.trim().ifBlank { result.cards.single().title }
                    } else {
                        "出了 ${result.cards.size} 张"
                    }
                    val link = if (result.cards.size == 1) {
                        "garvimex://card?open=card&id=${result.cards.single().id}"
                    } else {
                        day
                    }
                    SkillGenerationNotice(title, body, link)
                }
                is SkillRunResult.Nothing -> SkillGenerationNotice(
                    title = "${name}没有出卡",
                    body = result.reason,
                    link = day,
                )
                is SkillRunResult.Failed -> SkillGenerationNotice(
                    title = "${name}生成失败",
                    body = result.reason,
                    link = day,
                )
            }
        }
    }
}
