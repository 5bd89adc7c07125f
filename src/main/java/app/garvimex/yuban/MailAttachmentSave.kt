package app.garvimex.yuban

import android.content.Context
import android.net.Uri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the pending attachment file to the chosen [uri] on the IO dispatcher, then tells the user
 * whether the copy worked.
 */
internal suspend fun saveMailAttachment(
    context: Context,
    uri: Uri,
    pending: Pair<File, String>,
) {
    val ok = withContext(Dispatchers.IO) {
        // runCatching turns a null output stream or any copy exception into ok = false, so
        // failures end in the retry toast.
        runCatching {
            val output = context.contentResolver.openOutputStream(uri)
                ?: error("无法写入")
            output.use { out ->
                pending.first.inputStream().use { input -> input.copyTo(out) }
            }
        }.isSuccess
    }
    // The toast runs after withContext returns, off the IO dispatcher.
    toast(context, if (ok) "已保存到所选位置" else "保存失败，请重试")
}
