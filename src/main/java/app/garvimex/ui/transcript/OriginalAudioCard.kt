package app.garvimex.ui.transcript

import androidx.compose.runtime.MutableState
import app.garvimex.recordings.RecordingRange
import app.garvimex.transcribe.OriginalAudio
import app.garvimex.ui.verify.formatBytes

// 清除原声（整段或选定范围），完成后提示释放了多少空间并关闭面板。
private suspend fun clearAudio(
    audio: OriginalAudio,
    rangeOn: Boolean,
    range: RecordingRange,
    includeStarred: Boolean,
    busy: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Stop playback before the audio it may be reading is cleared.
    LinePlayer.stop()
    val trim =
        runCatching {
            if (rangeOn) {
                audio.clearRange(range.startMillis(), range.endMillis(), includeStarred)
            } else {
                audio.clear(includeStarred)
            }
        }.getOrNull()
    // Busy is reset on both success and failure.
    busy.value = false
    LinePlayer.notice = trim?.let { "已清除 " + formatBytes(it.bytes) } ?: "清除失败，请稍后再试"
    onDismiss()
}
