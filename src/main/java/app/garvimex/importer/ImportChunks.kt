/*
 * Splits transcript lines into time-ordered chunks, capped by time span and by weighted character
 * count.
 */
package app.garvimex.importer

import app.garvimex.data.TranscriptLineEntity

object ImportChunks {
    const val MILLIS = 1_500_000L      // 25 分钟
    const val CHARS = 18_000            // 每块的字符上限

    /**
     * Sorts by start time, then id; a new chunk opens when a line starts 25 or more minutes after
     * the chunk's first line, or would push it past 18,000 weighted chars.
     */
    fun split(lines: List<TranscriptLineEntity>): List<List<TranscriptLineEntity>> {
        val chunks = mutableListOf<MutableList<TranscriptLineEntity>>()
        var charsInChunk = 0
        lines.sortedWith(compareBy({ it.startAt }, { it.id })).forEach { line ->
            val current = chunks.lastOrNull()
            if (current == null) {
                chunks.add(mutableListOf())
                charsInChunk = 0
            } else if (current.isNotEmpty()) {
                val chunkAge = line.startAt - current.first().startAt
                // 每行按文本长度再加 100 计
                val nextChars = line.text.length + 100
                // For example, at 17,950 chars a 10-char line adds 110, which opens a new chunk.
                if (chunkAge >= MILLIS || charsInChunk + nextChars > CHARS) {
                    chunks.add(mutableListOf())
                    charsInChunk = 0
                }
            }
            chunks.last().add(line)
            charsInChunk += line.text.length + 100
        }
        return chunks
    }
}
