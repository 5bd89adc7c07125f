/*
 * Holds the export format table for the transcript export sheet and builds the text previews and
 * default file names for it. formatPreview picks preview text from a format id, and defaultName
 * prefixes a recording's name with its date.
 */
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

/**
 * Each entry is keyed by the id that formatPreview and defaultName receive; only the "m4a" and
 * "zip" entries pass true as the last argument and null as the fourth.
 */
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
    // Falls back to a fixed sample sentence when there is no result text.
    val transcript = result?.text ?: "你好，这里是一段测试音频。我们来讨论第三季度的预算。"
    // "srt" and "vtt" return fixed sample cues regardless of the result; every other id, "txt"
    // included, returns the transcript unchanged.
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
    // Date(rec.date) reads the value as epoch milliseconds, and the fixed locale keeps the digits
    // the same on every device.
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(rec.date))
    // For a recording named "会议" and format "md", this yields "yyyy-MM-dd-会议.md" with the
    // recording's date filled in.
    return "$date-${rec.name}.$format"
}
