package app.garvimex.ui.transcript

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val FORMATS = listOf(
    Fmt("txt", "TXT", "纯文本", "Plain text — 自然段落", false),
    Fmt("md", "Markdown", "带标题和时间戳", "Markdown — 会议纪要", false),
    Fmt("srt", "SRT", "字幕文件", "SubRip Subtitle — 视频字幕", false),
    Fmt("vtt", "WebVTT", "网页字幕", "WebVTT — HTML5 / YouTube", false),
    Fmt("json", "JSON", "结构化数据 · 程序友好", "Structured JSON", false),
    Fmt("html", "HTML", "网页 · 可打印", "Standalone HTML", false),
    Fmt("pdf", "PDF", "文档 · 适合归档", "Portable Document Format", false),
    Fmt("m4a", "原始音频", "M4A · 44.1 kHz AAC", null, true),
    Fmt("zip", "完整工程文件", "含音频 + 转写 + 说话人 + AI 笔记 + 元数据", null, true),
)

fun formatPreview(
    result: app.garvimex.storage.TranscribeResult?, rec: Recording, id: String,
): String {
    val transcript = result?.text ?: "你好，这里是一段测试音频。我们来讨论第三季度的预算。"
    // Only srt and vtt show fixed sample cues; other ids show the transcript.
    return when (id) {
        "txt" -> transcript
        "srt" -> "1\n00:00:00,000 --> 00:00:02,400\n大家好,今天我们讨论第三季度预算。\n\n" +
                 "2\n00:00:02,400 --> 00:00:05,840\n首先是市场营销部的预算。"
        "vtt" -> "WEBVTT\n\n00:00:00.000 --> 00:00:02.400\n大家好,今天我们讨论第三季度预算。\n\n" +
                 "00:00:02.400 --> 00:00:05.840\n首先是市场营销部的预算。"
        else -> transcript
    }
}

fun defaultName(rec: Recording, format: String): String {
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(rec.date))
    return "$date-${rec.name}.$format"
}

private fun share(context: android.content.Context, files: List<java.io.File>) {
    val uris = files.map {
        // The authority must match the FileProvider declared as packageName + ".files".
        androidx.core.content.FileProvider.getUriForFile(
            context, context.packageName + ".files", it,
        )
    }.let { ArrayList(it) }
    val intent = if (uris.size == 1)
        Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, uris.first())
            type = mime(files.first())
        }
    else Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        type = "*/*"
    }
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK is needed when the context is not an Activity.
    context.startActivity(Intent.createChooser(intent, "分享录音").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private fun mime(f: java.io.File): String = when (f.extension.lowercase()) {
    "txt" -> "text/plain"
    "srt" -> "application/x-subrip"
    "m4a" -> "audio/mp4"
    "zip" -> "application/zip"
    else -> "*/*"
}

@Composable private fun Label2(s: String) = Text(
    s, color = Rs.colors.textSecondary, style = RsType.caption,
    modifier = Modifier.padding(top = 4.dp),
)

@Composable fun OptionRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, style = RsType.body)
            Text(sub, color = c.textSecondary, style = RsType.caption)
        }
        Spacer(Modifier.width(12.dp))
        app.garvimex.ui.skills.Toggle(on, onChange)
    }
}

// Reads an SRT file into cues; any parse error yields an empty list.
private fun parseSrt(file: java.io.File?): List<Cue> {
    if (file == null || !file.exists()) return emptyList()
    // One malformed timestamp fails the whole run, so the result is empty rather than partial.
    return runCatching {
        // Dropping \r lets CRLF files split on blank lines, which may also hold spaces.
        val blocks = file.readText().replace("\r", "").split(Regex("\n\\s*\n"))
        blocks.mapNotNull { block ->
            val lines = block.trim().lines()
            val arrow = lines.firstOrNull { it.contains("-->") } ?: return@mapNotNull null
            // Needs at least two parts around "-->"; any further parts are ignored.
            val (start, end) = arrow.split("-->")
            // The index line before the arrow is dropped, and multi-line cue text is joined with
            // spaces.
            Cue(parseSrtMs(start), parseSrtMs(end),
                lines.dropWhile { !it.contains("-->") }.drop(1).joinToString(" "))
        }
    }.getOrDefault(emptyList())
}

/**
 * Expects "HH:MM:SS,mmm", e.g. "01:02:03,450" gives ((1*60+2)*60+3)*1000+450 = 3723450. Missing
 * parts or non-numbers throw, which parseSrt catches.
 */
private fun parseSrtMs(s: String): Int {
    val (h, m, rest) = s.trim().split(":")
    val (sec, ms) = rest.split(",")
    return ((h.toInt() * 60 + m.toInt()) * 60 + sec.toInt()) * 1000 + ms.toInt()
}
