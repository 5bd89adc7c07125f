/*
 * Receives an audio share or view intent, collects every URI it names, and passes them to
 * AppGraph.importer. The action is cleared before importing. Failure messages from individual
 * items are combined into one toast. Other errors show a generic toast, while cancellation is
 * rethrown.
 */
package app.garvimex.importer

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import app.garvimex.AppGraph
import java.util.concurrent.CancellationException

internal suspend fun ComponentActivity.receiveSharedAudio(intent: Intent?) {
    // A null intent returns here because its action is null, but an intent with no MIME type still
    // passes.
    if (intent?.action !in setOf(
            Intent.ACTION_SEND,
            Intent.ACTION_SEND_MULTIPLE,
            Intent.ACTION_VIEW,
        ) || intent?.type?.startsWith("audio/") == false // text and images go to the idea path
    ) return
    val audio = requireNotNull(intent).let { received ->
        val uris = mutableListOf<Uri>()
        when (received.action) {
            Intent.ACTION_SEND -> {
                received.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                received.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty().let(uris::addAll)
            }
            Intent.ACTION_VIEW -> received.data?.let(uris::add)
        }
        // Clip URIs are added on top of the extras, so duplicates are removed next.
        received.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index).uri?.let(uris::add)
            }
        }
        uris.distinct()
    }
    // Consume the action so the share is not handled again.
    intent.action = null
    try {
        if (audio.isEmpty()) throw ImportFailure("没有收到音频，请重新分享")
        val imported = AppGraph.importer.receive(audio)
        // When every item succeeds, no toast appears, and repeated messages are shown only once.
        imported.mapNotNull { item -> item.exceptionOrNull()?.message }
            .distinct()
            .takeIf(List<String>::isNotEmpty)
            ?.let { messages -> Toast.makeText(this, messages.joinToString("；"), Toast.LENGTH_LONG).show() }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        Toast.makeText(this, "无法接收录音，请重新分享", Toast.LENGTH_LONG).show()
    }
}
