/*
 * Exports the diary between two dates as a markdown file and opens a share chooser for it. An
 * empty result or a failure is reported by a toast instead.
 */
package app.garvimex.ui.items

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.garvimex.diary.DiaryRepository
import java.time.LocalDate

class DayDiaryExportAction(
    private val diary: DiaryRepository,
    private val from: LocalDate,
    private val to: LocalDate,
    private val withLines: MutableState<Boolean>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
) {
    // Export a markdown file (optionally ruled) for the visible range and hand it to a
    // share sheet. A blank range without lines only shows a toast.
    suspend fun run() {
        runCatching {
            // Builds the unruled markdown only to check whether the range is empty. That text is
            // never exported.
            val raw = diary.markdown(from, to, false).isBlank()
            // Null marks the nothing-to-export case. With lines on, even a blank range still
            // yields a ruled file.
            if (raw && !withLines.value) null else diary.exportFile(from, to, withLines.value)
        }.onSuccess { uri ->
            if (uri == null) {
                Toast.makeText(context, "\u8fd9\u6bb5\u65f6\u95f4\u6ca1\u6709\u5185\u5bb9", Toast.LENGTH_SHORT).show()
            } else {
                // The grant flag lets the receiving app read the content URI.
                val share = Intent(Intent.ACTION_SEND)
                    .setType("text/markdown")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(share, "\u5bfc\u51fa\u65e5\u8bb0"))
            }
        }.onFailure {
            Toast.makeText(context, "\u5bfc\u51fa\u6ca1\u6210\u529f\uff1a${it.message ?: "\u672a\u77e5\u539f\u56e0"}", Toast.LENGTH_SHORT).show()
        }
        // Runs after either outcome, so busy is always cleared.
        busy.value = false
    }
}
