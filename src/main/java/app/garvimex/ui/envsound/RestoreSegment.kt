/*
 * Asks the repository to restore one recording segment and reports the outcome in a short Toast.
 */
package app.garvimex.ui.envsound

import android.content.Context
import android.widget.Toast

import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.envsound.SegmentSound

/** 录音"救回来"，结果用 Toast 说。 */
suspend fun restoreSegment(repo: EnvSoundRepository, seg: SegmentSound, context: Context) {
    val result = repo.restore(seg.segmentId)
    // On failure the exception's message is shown, with a fixed expiry notice when that message is
    // null.
    Toast.makeText(
        context,
        if (result.isSuccess) "已送去转写" else (result.exceptionOrNull()?.message ?: "这段录音已过保留期"),
        Toast.LENGTH_SHORT,
    ).show()
}
