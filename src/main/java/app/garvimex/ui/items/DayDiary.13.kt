/*
 * Builds a Markdown summary of diary messages in an inclusive date range and hands it to the
 * system share chooser. startExport loads every message, groups them by date, keeps dates from
 * from to to (newest first), and writes one section per date. Each section holds the count of
 * assistant messages and, optionally, the distinct texts that user messages replied to. A shared
 * Boolean state marks an export in progress and is cleared when the coroutine ends, whether or not
 * it succeeded.
 */
package app.garvimex.ui.items

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.diary.DiaryRepository
import app.garvimex.ui.verify.springClick
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts the export unless one is already running. */
private fun startExport(
    scope: CoroutineScope,
    downloadingState: MutableState<Boolean>,
    repo: DiaryRepository,
    from: LocalDate,
    to: LocalDate,
    includeQuotesState: MutableState<Boolean>,
    context: Context,
) {
    var downloading by downloadingState
    val includeQuotes by includeQuotesState
    if (downloading) return
    downloading = true
    scope.launch {
        runCatching {
            val all = repo.loadAll()
            val byDate = all.groupBy { it.date }
            val sorted =
                byDate.entries
                    .sortedByDescending { it.key }
                    .filter {
                        // Both bounds are inclusive: with from equal to to, only that single day
                        // is kept.
                        !it.key.isBefore(from) &&
                            !it.key.isAfter(to)
                    }
            val sb = StringBuilder()
            sb.append("# 与 ${repo.diaryCompanionName()} 的对话\n\n")
            sorted.forEach { (d, msgs) ->
                val cards = msgs.count { it.role == "assistant" }
                // User messages whose replyToContent is null are dropped, and identical texts
                // appear once.
                val replies =
                    msgs
                        .filter { it.role == "user" }
                        .mapNotNull { it.replyToContent }
                        .distinct()
                sb.append("## $d\n\n").append("$cards 张卡\n\n")
                // The quotes section is left out entirely when a day has no replies, even with
                // includeQuotes on.
                if (includeQuotes && replies.isNotEmpty()) {
                    sb.append("### 附原话\n")
                    replies.forEach { sb.append("- $it\n") }
                    sb.append("\n")
                }
            }
            val send =
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/markdown"
                    putExtra(Intent.EXTRA_TEXT, sb.toString())
                }
            context.startActivity(
                Intent.createChooser(
                    send,
                    "导出日记",
                ),
            )
        }.onFailure { e ->
            android.util.Log.e("Export", "export failed", e)
        }
        // This runs after success and after failure alike, because runCatching absorbs the
        // exception.
        downloading = false
    }
}
