/*
 * Turns a DailyReview into push text or into JSON, and rebuilds a review from that JSON. pushBody
 * makes a dated heading, then a summary, then one bulleted block for each non-empty section, with
 * blank lines between blocks, and finishes the text according to the PushFormat. pushJson and
 * reviewFromPushJson use the same keys. A round trip loses eventIds and generatedAt.
 */
package app.garvimex.push

import app.garvimex.review.DailyReview
import app.garvimex.review.ReviewSection
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把一份 [DailyReview] 渲染成可推送的正文（纯函数）。
 *
 *  - [pushJson]：按 date/brief/sections 输出结构化 JSON；
 *  - [pushBody]：按 [PushFormat] 渲染成统一结构的正文。
 * 「一句话」节作为摘要放在标题之后（为空时用 brief），其余各节以列表形式列出。
 */
fun DailyReview.pushDate(): String =
    "${date.monthValue}月${date.dayOfMonth}日"

fun DailyReview.pushTitle(): String =
    "${pushDate()}回顾"

fun DailyReview.pushBody(format: PushFormat): String {
    val md = format == PushFormat.Markdown
    // EEEE with the Simplified Chinese locale adds the full weekday name between the month-day
    // text and "· 回顾".
    val date = "${pushDate()} ${
        this.date.format(DateTimeFormatter.ofPattern("EEEE", Locale.SIMPLIFIED_CHINESE))
    } · 回顾"

    // Blank lines are dropped first. If the "一句话" section is missing or holds only blank lines,
    // brief is used instead.
    val summary = sections.firstOrNull { it.title == "一句话" }
        ?.lines?.filter { it.isNotBlank() }?.joinToString("\n")?.takeIf { it.isNotBlank() }
        ?: brief

    val blocks = mutableListOf<String>()
    blocks += if (md) "**$date**" else date
    blocks += summary
    sections.filter { it.title != "一句话" }.forEach { sec ->
        val lines = sec.lines.filter { it.isNotBlank() }
        // A section whose lines are all blank is skipped, so no heading appears without items.
        if (lines.isEmpty()) return@forEach
        val heading = if (md) "### ${sec.title}" else "【${sec.title}】"
        blocks += "$heading\n" + lines.joinToString("\n") { "- $it" }
    }
    val body = blocks.joinToString("\n\n")
    // Json gives plain text with markdown stripped, not JSON. For example, "### 要点" becomes "要点"
    // and "**…**" loses its asterisks.
    return when (format) {
        PushFormat.Markdown -> body
        // 去掉标题、链接和强调等 markdown 标记
        PushFormat.Json -> body
            .replace(Regex("(?m)^\\s{0,3}#{1,6}\\s+"), "")
            .replace(Regex("!?\\[([^\\]]*)\\]\\([^)]+\\)"), "$1")
            .replace("**", "")
            .replace("__", "")
            .replace("`", "")
        PushFormat.Text -> PushTransport.renderedBody(body, PushFormat.Text)
    }
}

/**
 * 把一份 [DailyReview] 转成 JSON 推送体（纯函数，org.json）：
 *
 *   { "date": "yyyy-MM-dd",
 *     "brief": "…",
 *     "sections": [ { "title": "…", "lines": ["…"] }, … ] }
 */
fun DailyReview.pushJson(): JSONObject {
    val sectionsJson = sections.map { s ->
        JSONObject()
            .put("title", s.title)
            .put("lines", JSONArray(s.lines))
    }
    return JSONObject()
        .put("date", date.toString())          // ISO yyyy-MM-dd，外部再自己格式化
        .put("brief", brief)
        .put("sections", JSONArray(sectionsJson))
}

/**
 * getString and getJSONArray throw a JSONException when a key is missing. eventIds and generatedAt
 * are not in the JSON, so they are set to empty and 0.
 */
internal fun reviewFromPushJson(json: JSONObject): DailyReview {
    val sections = json.getJSONArray("sections")
    return DailyReview(
        date = LocalDate.parse(json.getString("date")),
        brief = json.getString("brief"),
        sections = (0 until sections.length()).map { index ->
            val section = sections.getJSONObject(index)
            val lines = section.getJSONArray("lines")
            ReviewSection(
                title = section.getString("title"),
                lines = (0 until lines.length()).map { lines.getString(it) },
                eventIds = emptyList()
            )
        },
        generatedAt = 0L
    )
}
