/*
 * Uploads pending recordings, at most 20 per run, sending the audio first and then the transcript
 * text when that is enabled. State is saved after each upload, so a failure partway through keeps
 * the progress already made. The last error is recorded in the state for status display.
 */
package app.garvimex.recordings

import app.garvimex.push.PushFailure
import app.garvimex.push.PushSubscription
import app.garvimex.push.sha256
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class RecordingUploader(private val state: RecordingUploadState, private val remote: RecordingRemote) {
    suspend fun run(
        rows: List<RecordingSource>, s: PushSubscription, now: Long,
        allowed: () -> Boolean = { true },
    ): Int {
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        try {
            val selected = state.candidates(rows, s, today).filter { state.pending(it, s) }.take(20)
            var uploaded = 0
            for (row in selected) {
                // Cancellation and the allowed gate are checked before each row, so a run can stop
                // between uploads.
                coroutineContext.ensureActive()
                if (!allowed()) break
                val old = state.path(row)
                val path = old.getString("path")
                if (!old.optBoolean("audio")) {
                    // If the file vanished after the pending check, the row is skipped and nothing
                    // is uploaded.
                    if (!row.file.isFile) continue
                    val bytes = row.file.length()
                    remote.audio(path, row.file)
                    old.put("audio", true)
                    state.account(bytes, now)
                    state.save()
                    uploaded++
                }
                if (s.audioWithText && row.completed && old.optString("textHash") != row.text.sha256()) {
                    if (!allowed()) break
                    // For example, "x/y.ogg" becomes "x/y.txt".
                    val textPath = path.removeSuffix(".ogg") + ".txt"
                    remote.text(textPath, row.text)
                    old.put("textHash", row.text.sha256())
                    state.account(row.text.toByteArray().size.toLong(), now)
                    state.save()
                }
            }
            state.json.remove("error")
            state.save()
            return uploaded
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A PushFailure keeps its own message, while any other exception stores a generic one.
            // Either way the exception is rethrown.
            state.json.put("error", if (error is PushFailure) error.message else "录音上传失败，请检查网络后重试")
            state.save()
            throw error
        }
    }
}
