package app.garvimex.diary

import app.garvimex.OutputTime
import app.garvimex.skills.FieldType
import app.garvimex.skills.SkillCard
import java.time.ZoneId

fun cardsMarkdown(cards: List<SkillCard>, zone: ZoneId = ZoneId.systemDefault()): String {
    // No cards gives an empty string, not a lone heading.
    if (cards.isEmpty()) return ""
    // Cards are sorted by time whatever the input order, and blank lines separate the blocks.
    val body = cards.sortedBy { it.at }.joinToString("\n\n") { card ->
        buildList {
            val time = card.endAt?.let { OutputTime(zone).event(card.at, it) } ?: formatTime(zone, card.at)
            add("### ${card.skillName} · $time · ${card.title}")
            if (card.summary.isNotBlank()) add(card.summary)
            card.fields.forEach { field ->
                val v = card.values[field.key] ?: return@forEach
                val rendered = when (field.type) {
                    FieldType.Text, FieldType.Paragraph -> v.text.orEmpty()
                    FieldType.Bullets -> v.items.joinToString("\n") { "- $it" }
                    // If checked is shorter than items, the extra items stay unticked.
                    FieldType.Checklist -> v.items.mapIndexed { index, item ->
                        "- [${if (v.checked.getOrNull(index) == true) "x" else " "}] $item"
                    }.joinToString("\n")
                    // Every line of a quote gets "> ", so multi-line text stays inside the
                    // blockquote.
                    FieldType.Quotes -> v.quotes.joinToString("\n") {
                        "${it.speaker} · ${formatTime(zone, it.at)}：${it.text}".lines()
                            .joinToString("\n") { line -> "> $line" }
                    }
                    FieldType.Number -> v.number?.let { "$it ${v.unit.orEmpty()}" }.orEmpty()
                    FieldType.Tags -> v.items.joinToString("、")
                    FieldType.Rating -> v.rating?.let { "$it / 5" }.orEmpty()
                }
                // A blank rendering, such as a Number with no value, drops the label as well.
                if (rendered.isNotBlank()) add("**${field.label}**\n$rendered")
            }
        }.joinToString("\n\n")
    }
    return "## 卡片\n$body"
}

private fun formatTime(zone: ZoneId, millis: Long) = OutputTime(zone).moment(millis)
