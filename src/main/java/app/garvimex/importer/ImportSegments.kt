/*
 * Receives speech segments from the segmenter and streams each one's samples into its own numbered
 * pcm file under folder. Segments that are kept are queued as pieces. save later drains that
 * queue, encoding each piece into destination and inserting a segment row unless hasImportPath
 * already reports its .ogg or .m4a path. Each segment needs begin, then any writes, then end;
 * close discards whatever is still open or queued.
 */
package app.garvimex.importer

import app.garvimex.AppGraph
import app.garvimex.audio.SegmentEncoder
import app.garvimex.capture.SpeechSegmenter
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.transcribe.TranscribeSource
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Writes segment pcm to disk as it arrives; finished segments get encoded and added to the
// library.
class ImportSegments(
    private val folder: File,
    private val id: String,
    private val epoch: Long,
    private val record: ImportRecordRow? = null,
    private val channel: Int? = null,
) : SpeechSegmenter.Sink, AutoCloseable {
    /**
     * A finished segment: its pcm file, its start and end in epoch milliseconds, and the file
     * number that names its encoded output.
     */
    data class Piece(val pcm: File, val start: Long, val end: Long, val index: Int)
    /**
     * Kept pieces, in the order end received them; save takes them from the front.
     */
    val ready = ArrayDeque<Piece>()
    private var index = 0
    private var output: OutputStream? = null
    private var pcm: File? = null
    private var start = 0L

    init {
        folder.mkdirs()
    }

    override fun begin(startSample: Long) {
        // For example, epoch 1000 and sample 32000 give 1000 + 32000 * 1000 / 16000 = 3000 ms.
        start = importStartAt(epoch, startSample)
        // index is bumped here, so files are named id-0.pcm, id-1.pcm and so on, and end recovers
        // this segment's number as index - 1.
        val file = File(folder, "$id-${index++}.pcm")
        pcm = file
        output = file.outputStream().buffered()
    }

    override fun write(samples: ShortArray) {
        // Each sample takes two bytes, and the short view writes into the same backing array, so
        // bytes.array() holds the samples in little-endian order; output is null unless begin ran
        // first.
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(samples)
        output!!.write(bytes.array())
    }

    override fun end(endSample: Long, keep: Boolean) {
        output?.close()
        output = null
        // A second end without a begin finds pcm null and does nothing.
        val file = pcm ?: return
        pcm = null
        if (keep) ready.addLast(Piece(file, start, importStartAt(epoch, endSample), index - 1))
        else file.delete()
    }

    /**
     * Returns the number of pieces handled, counting those skipped as already imported. On a
     * failure the exception is rethrown after that piece is removed, and later pieces stay queued.
     */
    suspend fun save(db: CaptureDatabase, destination: File, asr: TranscribeSource? = null): Int {
        destination.mkdirs()
        var count = 0
        while (ready.isNotEmpty()) {
            val piece = ready.removeFirst()
            val file = File(destination, "$id-${piece.index}")
            try {
                // Skipping when either encoded path is already recorded stops a repeated save from
                // adding a second row for the same file.
                if (!db.transcribe().hasImportPath(file.path + ".ogg", file.path + ".m4a")) {
                    val encoded = SegmentEncoder.encode(piece.pcm, file)
                    db.capture().segment(SegmentEntity(
                        startAt = piece.start,
                        endAt = piece.end,
                        sourceId = "import",
                        path = encoded.path,
                        sizeBytes = encoded.length(),
                        importRecordId = record?.id,
                        importChannel = channel,
                        speakerCount = record?.let {
                            ImportKindPolicy.speakers(ImportKind.valueOf(it.kind), it.byChannel)
                        },
                        asrSource = asr?.name,
                        separateSpeakers = record?.let {
                            ImportKindPolicy.separate(ImportKind.valueOf(it.kind), it.byChannel)
                        } ?: if (AppGraph.isAsrSpeedReady) {
                            AppGraph.asrSpeed.effectiveSeparateSpeakers(piece.start)
                        } else {
                            null
                        },
                    ))
                }
            } catch (failure: Exception) {
                // Partial encoder output is deleted only when no row claims those paths, so a file
                // already in the library is kept.
                if (!db.transcribe().hasImportPath(file.path + ".ogg", file.path + ".m4a")) {
                    File(file.path + ".ogg").delete()
                    File(file.path + ".m4a").delete()
                }
                throw failure
            } finally {
                // The raw pcm is removed whether the piece was encoded, skipped or failed.
                piece.pcm.delete()
            }
            count++
        }
        return count
    }

    /**
     * Closes any unfinished stream and deletes its pcm, then every queued pcm, so nothing is left
     * to encode after close.
     */
    override fun close() {
        output?.close()
        pcm?.delete()
        ready.forEach { it.pcm.delete() }
        ready.clear()
    }
}
