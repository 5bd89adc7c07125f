package app.garvimex.transcribe

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The text and SubRip subtitles written beside an exported recording. */
internal object ExportText {
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * [positions] maps each segment merged into the audio to its start there, in milliseconds.
     * The text holds every selected segment with its wall-clock start and its lines; the subtitles
     * hold the lines of the merged segments on the audio's timeline, cut at [durationMs].
     */
    fun render(
        title: String,
        sources: List<ExportSource>,
        positions: Map<Long, Long>,
        durationMs: Long,
        unreadable: Int,
    ): Pair<String, String> {
        val text = StringBuilder(title).append('\n')
        if (unreadable > 0) text.append("（有 $unreadable 段录音无法读取，未合成进音频）\n")
        val subtitles = StringBuilder()
        var cue = 0
        for (source in sources) {
            val segment = source.row.segment
            val lines = source.row.lines.filter { it.text.isNotBlank() }.sortedWith(compareBy({ it.startAt }, { it.id }))
            text.append('\n')
                .append(Instant.ofEpochMilli(segment.startAt).atZone(ZoneId.systemDefault()).format(clock))
                .append('\n')
            if (lines.isEmpty()) text.append("（未转写）\n")
            lines.forEach { text.append(speaker(it.speakerName, it.speakerTag)).append('：').append(it.text).append('\n') }
            val offset = positions[segment.id] ?: continue
            for (line in lines) {
                val start = (offset + line.startAt - segment.startAt).coerceIn(0L, durationMs)
                val end = (offset + line.endAt - segment.startAt).coerceIn(start, durationMs)
                if (end <= start) continue
                subtitles.append(++cue).append('\n')
                    .append(stamp(start)).append(" --> ").append(stamp(end)).append('\n')
                    .append(speaker(line.speakerName, line.speakerTag)).append('：').append(line.text.replace('\n', ' '))
                    .append("\n\n")
            }
        }
        return text.toString() to subtitles.toString()
    }

    private fun speaker(name: String?, tag: String?) = name ?: tag ?: "未知说话人"

    /** 3_723_004 ms gives "01:02:03,004". */
    private fun stamp(ms: Long) =
        "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
}
