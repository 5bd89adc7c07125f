package app.garvimex.ui.verify

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import app.garvimex.capture.CaptureStatsRepository

/**
 * Exports the diagnostics file and offers it through the system share sheet.
 * `FLAG_GRANT_READ_URI_PERMISSION` lets the receiving app read the shared
 * file. Failures are swallowed; the busy flag is cleared either way.
 */
internal suspend fun exportAndShareDiagnostics(
    stats: CaptureStatsRepository,
    context: Context,
    busy: MutableState<Boolean>,
) {
    // Catches failures from export, URI lookup and the chooser, including CancellationException,
    // so the busy reset below always runs.
    runCatching {
        val file = stats.exportDiagnostics()
        // Authority is the package name plus ".files"; getUriForFile throws if no provider with
        // that authority covers the file.
        val uri: Uri =
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                file,
            )
        val intent =
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "发送诊断记录"))
    }
    busy.value = false
}
