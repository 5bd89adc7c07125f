/*
 * Picks the recordings whose start time falls in a range, summarises them, names the archive, and
 * streams them into an uncompressed zip. `select` returns rows sorted by start time and then id,
 * and `write` lays out entries in whatever order it is given. With `withText`, each audio entry is
 * followed by a transcript entry. A tab-separated index is built in a temporary file and added as
 * the last entry. Coroutine cancellation is checked before each row and each 64 KiB buffer.
 */
package app.garvimex.recordings

import java.io.File
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object RecordingZip {
    fun select(
        all: List<RecordingSource>,
        range: RecordingRange,
        options: RecordingPackOptions,
    ): List<RecordingSource> {
        // A start later than the end throws IllegalArgumentException before any filtering.
        require(range.startMillis() <= range.endMillis()) { "开始时间不能晚于结束时间" }
        return all
            .filter { row ->
                val startAt = row.row.segment.startAt
                // Both ends of the range are inclusive. Rows whose file no longer exists are
                // dropped. Rows marked excluded are dropped only when `skipMedia` is set.
                startAt in range.startMillis()..range.endMillis() &&
                    row.file.isFile &&
                    (!options.skipMedia || !row.excluded)
            }
            .sortedWith(compareBy({ it.row.segment.startAt }, { it.id }))
    }

    /**
     * `days` counts distinct day values, not calendar span. `bytes` reads each file's length at
     * call time, so it can drift from what `write` later stores.
     */
    fun estimate(rows: List<RecordingSource>): RecordingPackEstimate {
        return RecordingPackEstimate(
            days = rows.map(RecordingSource::day).distinct().size,
            segments = rows.size,
            bytes = rows.sumOf { it.file.length() },
            audioMs = rows.sumOf(RecordingSource::duration),
        )
    }

    fun name(range: RecordingRange): String {
        if (range.wholeDays) {
            // A single whole day gives only the `from` date; a multi-day range appends " 至 " and
            // the `to` date.
            val suffix = if (range.from == range.to) "" else " 至 ${range.to}"
            return "煜办录音 ${range.from}$suffix.zip"
        }
        // For a partial day on one date, 09:05 to 17:30 gives "<from> 09.05 至 17.30". The second
        // date is written only when it differs.
        val first = "${range.from} ${time(range.fromTime)}"
        val second = buildString {
            if (range.from != range.to) append("${range.to} ")
            append(time(range.toTime))
        }
        return "煜办录音 $first 至 $second.zip"
    }

    private fun time(value: java.time.LocalTime): String {
        // Hour and minute are zero-padded, so 9:05 becomes "09.05".
        return "%02d.%02d".format(value.hour, value.minute)
    }

    suspend fun write(
        output: OutputStream,
        rows: List<RecordingSource>,
        withText: Boolean,
        progress: suspend (Int) -> Unit,
    ) {
        // The temp index is deleted in `finally`, even when writing fails or the coroutine is
        // cancelled.
        val index = File.createTempFile("recording-index-", ".txt")
        try {
            ZipOutputStream(output).use { zip ->
                val names = mutableSetOf<String>()
                index.bufferedWriter(Charsets.UTF_8).use { writer ->
                    rows.forEachIndexed { number, row ->
                        currentCoroutineContext().ensureActive()
                        val base = "${row.day}/${row.stem}"
                        var media = "$base.ogg"
                        var duplicate = 2
                        // `add` returns false for a name already taken. The second clash becomes
                        // "base 2.ogg", the third "base 3.ogg", and so on.
                        while (!names.add(media)) {
                            media = "$base $duplicate.ogg"
                            duplicate++
                        }
                        writeEntry(zip, media, row.file)
                        if (withText) {
                            // The transcript name is derived from the final media name, so it
                            // carries the same duplicate suffix.
                            val text = media.removeSuffix(".ogg") + ".txt"
                            writeTextEntry(zip, text, row.text)
                            // Requires a stem of at least 16 characters. Newlines in the text
                            // become spaces, so each row stays on one index line.
                            writer.append(
                                row.stem.substring(0, 16)
                                    .replace('.', ':') +
                                    "\t${row.durationText}\t$media\t${row.text.replace('\n', ' ')}",
                            )
                            writer.appendLine()
                        }
                        // Reports how many rows are done, starting at 1.
                        progress(number + 1)
                    }
                }
                // This runs after the writer's `use` block has closed and flushed it, so
                // `writeEntry` reads the complete index.
                if (withText) {
                    writeEntry(zip, "原话.txt", index)
                }
            }
        } finally {
            index.delete()
        }
    }

    // Stored entries need their size and CRC before the data is written, so the file is read twice.
    private suspend fun writeEntry(zip: ZipOutputStream, name: String, file: File) {
        val crc = CRC32()
        var size = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                crc.update(buffer, 0, read)
                size += read
            }
        }
        // For STORED entries, ZipOutputStream needs size, compressedSize and crc set before
        // `putNextEntry`. Without compression, compressedSize equals size.
        val entry = ZipEntry(name).apply {
            method = ZipEntry.STORED
            this.size = size
            compressedSize = size
            this.crc = crc.value
        }
        zip.putNextEntry(entry)
        // If the file changes between the two passes, the bytes no longer match the declared size
        // or CRC, and ZipOutputStream throws.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                zip.write(buffer, 0, read)
            }
        }
        zip.closeEntry()
    }

    private fun writeTextEntry(zip: ZipOutputStream, name: String, text: String) {
        // The text is already in memory, so its size and CRC come from one byte array instead of
        // two reads.
        val bytes = text.toByteArray(Charsets.UTF_8)
        val entry = ZipEntry(name).apply {
            method = ZipEntry.STORED
            size = bytes.size.toLong()
            compressedSize = size
            crc = CRC32().apply { update(bytes) }.value
        }
        zip.putNextEntry(entry)
        zip.write(bytes)
        zip.closeEntry()
    }
}
