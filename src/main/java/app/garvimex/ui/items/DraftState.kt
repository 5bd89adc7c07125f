package app.garvimex.ui.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.garvimex.digest.TodoDraft

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DraftState(d: TodoDraft) {
    var category by mutableStateOf(d.category)
    var kind by mutableStateOf(d.kind)
    var content by mutableStateOf(d.content)
    /**
     * The first-person literal is kept as empty, so it never shows as a named person.
     */
    var who by mutableStateOf(d.who?.takeUnless { it == "我" } ?: "")
    var day by mutableStateOf<LocalDate?>(null)
    var time by mutableStateOf<LocalTime?>(null)
    // Starts on only when the draft came with an explicit time.
    var strong by mutableStateOf(false)

    init {
        d.dueAt?.let {
            val zdt = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
            day = zdt.toLocalDate()
            // Only an explicit-time due (the longer ISO, dueText longer than a bare date)
            // keeps its hour/minute for editing — a date-only due opens time unset.
            time = zdt.toLocalTime().takeIf { (d.dueText?.length ?: 0) > 10 }
        }
        strong = time != null
    }

    fun toDraft(): TodoDraft {
        val zone = ZoneId.systemDefault()
        // Without a day there is no due at all, so dueText, dueAt and strong all drop.
        val zdt = day?.let { date ->
            (time?.let { date.atTime(it) } ?: date.atStartOfDay()).atZone(zone)
        }
        // Date-only text is 10 characters and date-and-time is 16, which is what the init length
        // check tells apart.
        val dueText = zdt?.format(
            DateTimeFormatter.ofPattern(if (time != null) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd"),
        )
        return TodoDraft(
            category = category,
            kind = if (category == "待办") (kind ?: "我要做") else null,
            content = content.trim(),
            dueText = dueText,
            dueAt = zdt?.toInstant()?.toEpochMilli(),
            who = who.trim().ifEmpty { null },
            // Strong reminder is meaningless without a date and a time.
            strongReminder = strong && zdt != null && time != null,
        )
    }
}
