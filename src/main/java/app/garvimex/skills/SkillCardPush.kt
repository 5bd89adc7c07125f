/*
 * Turns a SkillCard into notification text. The title joins the skill name and the card title,
 * unless the title is blank or equals the skill name. The body starts with the card's time or time
 * range, then the trimmed summary, then each field in the order of fields. Each field is expanded
 * into display lines by lines, and fields that yield no lines are skipped.
 */
package app.garvimex.skills

import app.garvimex.OutputTime
import kotlin.math.roundToLong

/**
 * 一张 Skill 卡片怎么变成推送的标题与正文。
 */
object SkillCardPush {
    /**
     * 系统通知的「标题」。
     *
     * 要么「Skill 名 · 卡片主题」，要么在主题为空或与 Skill 名相同时只用 Skill 名。
     */
    fun title(card: SkillCard): String =
        if (card.title.isBlank() || card.title == card.skillName) card.skillName
        else "${card.skillName} · ${card.title}"

    /** 系统通知的「正文」。 */
    fun body(card: SkillCard): String =
        buildString {
            val time = OutputTime()
            // When endAt is set, the range is formatted with event(at, endAt); otherwise only
            // moment(at) is used.
            appendLine(card.endAt?.let { time.event(card.at, it) } ?: time.moment(card.at))
            if (card.summary.isNotBlank()) appendLine(card.summary.trim())
            for (field in card.fields) {
                // Fields with no entry in values are skipped, so output order follows fields, not
                // values.
                val value = card.values[field.key] ?: continue
                val items = lines(field, value)
                if (items.isEmpty()) continue
                // 非空判定逐字段进行：空字段不出标题。
                if (items.size == 1 && field.type in INLINE) {
                    appendLine("【${field.label}】${items.single()}")
                } else {
                    appendLine("【${field.label}】")
                    for (item in items) appendLine(item)
                }
            }
        }.trimEnd()

    /**
     * Bullets, Checklist and Quotes are absent here, so even a single item of those types goes
     * below its own label line.
     */
    private val INLINE = setOf(FieldType.Text, FieldType.Paragraph, FieldType.Number, FieldType.Rating, FieldType.Tags)

    /**
     * 一个字段展开成若干行；没有内容时不出行。
     */
    private fun lines(field: SkillField, value: FieldValue): List<String> =
        when (field.type) {
            FieldType.Text, FieldType.Paragraph -> listOfNotNull(value.text?.trim()?.takeIf { it.isNotEmpty() })
            FieldType.Bullets -> value.items.filter { it.isNotBlank() }.map { "· ${it.trim()}" }
            // Checked state is matched by index; a missing or false entry shows an empty box.
            FieldType.Checklist -> value.items.mapIndexedNotNull { i, text ->
                if (text.isBlank()) null else "${if (value.checked.getOrNull(i) == true) "☑" else "☐"} ${text.trim()}"
            }
            FieldType.Quotes -> value.quotes.filter { it.text.isNotBlank() }.map {
                "· ${OutputTime().moment(it.at)} ${it.speaker}：“${it.text.trim()}”"
            }
            // Whole numbers print without decimals, so 3.0 gives "3", while 2.46 gives "2.5"; the
            // unit, if any, follows after a space.
            FieldType.Number -> listOfNotNull(value.number?.let {
                "${if (it == it.roundToLong().toDouble()) it.roundToLong().toString() else "%.1f".format(it)}${value.unit?.let { u -> " $u" } ?: ""}"
            })
            FieldType.Tags -> value.items.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { listOf(it.joinToString("、")) } ?: emptyList()
            // The rating is clamped to 1..5, so 7 shows five filled stars and 0 shows one filled
            // star and four empty ones.
            FieldType.Rating -> listOfNotNull(value.rating?.coerceIn(1, 5)?.let { "★".repeat(it) + "☆".repeat(5 - it) })
        }
}
