/*
 * Checks a picked audio item in two steps, both through the platform media APIs. shared reads the
 * display name and modified time from the content resolver, with fallbacks. inspect opens a local
 * file to find its first audio track, duration, channel count and embedded date text. Every
 * inspect failure surfaces as an ImportFailure with a message for the user.
 */
package app.garvimex.importer

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * The platform gate an import passes through: a readable uri, an audio track, and a real duration.
 * It also supplies the name to show, the duration and channel count, and the recording date text.
 */
class ImportMedia(private val context: Context) {

    /**
     * What was selected: the name and time it carries, and the decoded uri as its source.
     */
    fun shared(uri: Uri): SharedAudio {
        // Kept when the query fails, returns no row, or the name is blank after cleaning.
        val importedFallbackName = "导入录音"
        var name = importedFallbackName
        var modifiedMs: Long? = null
        // Any resolver error is swallowed, so shared never throws and keeps whatever values were
        // read before the error.
        runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let {
                    view -> cursor.getString(view)?.let { given ->
                        val safe = given.replace(Regex("[\\r\\n/\\\\]"), "_").take(160)
                        name = safe.ifBlank { importedFallbackName }
                    }
                }
                // The document's millisecond timestamp is preferred; the media store column is
                // read only when this one is absent or null.
                cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED).takeIf { it >= 0 }?.let { column ->
                    if (!cursor.isNull(column)) modifiedMs = cursor.getLong(column)
                }
                if (modifiedMs == null) {
                    // Media store dates are in seconds.
                    cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED).takeIf { it >= 0 }?.let { column ->
                        if (!cursor.isNull(column)) modifiedMs = cursor.getLong(column) * 1_000L
                    }
                }
            }
        }
        return SharedAudio(name, modifiedMs, Uri.decode(uri.toString()))
    }

    fun inspect(file: File): AudioMetadata {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.path)
            val audioTrack = (0 until extractor.trackCount)
                .map { index -> extractor.getTrackFormat(index) }
                .firstOrNull { format -> format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: throw ImportFailure("这个文件里没找到声音")
            // KEY_DURATION is in microseconds, so 90_000_000 becomes 90_000 ms; a missing key
            // gives 0.
            val formatMs = audioTrack.takeIf { it.containsKey(MediaFormat.KEY_DURATION)}
                ?.getLong(MediaFormat.KEY_DURATION)
                ?.let { it / 1_000L }
                ?: 0L
            var metadataDate: String? = null
            val retriever = MediaMetadataRetriever()
            // If the retriever throws, the track's duration is kept and metadataDate stays null
            // unless it was already read.
            val retrievedMs = try {
                runCatching {
                    retriever.setDataSource(file.path)
                    metadataDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
                    // The retriever's duration is only consulted when the track has none.
                    if (formatMs > 0) formatMs
                    else retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull() ?: 0L
                }.getOrDefault(formatMs)
            } finally {
                retriever.release()
            }
            // A zero result from both sources rejects the file.
            val durationMs = retrievedMs.takeIf { it > 0 }
                ?: throw ImportFailure("暂不支持这种格式")
            AudioMetadata(
                durationMs,
                metadataDate,
                audioTrack.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
            )
        } catch (failure: ImportFailure) {
            // Rethrown so its specific message is not replaced by the generic one below.
            throw failure
        } catch (_: Exception) {
            throw ImportFailure("暂不支持这种格式")
        } finally {
            extractor.release()
        }
    }

}
