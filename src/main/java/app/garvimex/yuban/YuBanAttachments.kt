package app.garvimex.yuban

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 邮件附件：显示名、大小和类型的文案，下载到缓存目录，以及用完后的清理。
 *
 * A download lands in cacheDir/mail-attachments; the mail screen then copies it to the place the
 * user picks and cleans the folder when it closes.
 */
internal object YuBanAttachments {
    private val client by lazy { OkHttpClient() }

    /** The name without path parts or control characters; blank becomes [fallback]. */
    fun safeName(name: String, fallback: String): String {
        val clean = name.substringAfterLast('/').substringAfterLast('\\')
            .filter { it >= ' ' && it !in "<>:\"|?*" }
            .trim()
        return clean.ifBlank { fallback }
    }

    fun formatSize(size: Long): String = formatFileSize(size)

    /** A short type word, from the MIME type first, then from the file extension. */
    fun typeLabel(mimeType: String, name: String): String {
        val mime = mimeType.lowercase()
        return when {
            mime == "application/pdf" -> "PDF"
            mime.startsWith("image/") -> "图片"
            mime.startsWith("text/") -> "文本"
            mime.startsWith("audio/") -> "音频"
            mime.startsWith("video/") -> "视频"
            mime.contains("word") -> "Word"
            mime.contains("sheet") || mime.contains("excel") -> "表格"
            mime.contains("zip") || mime.contains("compressed") -> "压缩包"
            else -> name.substringAfterLast('.', "").uppercase().takeIf { it.isNotBlank() && it.length <= 5 } ?: "文件"
        }
    }

    fun dir(context: Context): File = File(context.cacheDir, "mail-attachments")

    /**
     * Downloads [attachment] into [dir]. A relative URL is resolved against the server address, and
     * the token is sent only to that server. Returns the file, or null when the download failed.
     */
    suspend fun download(context: Context, secure: YuBanSecureStore, attachment: MailAttachment): File? =
        withContext(Dispatchers.IO) {
            val base = secure.baseUrl().trimEnd('/').toHttpUrlOrNull()
            val url = attachment.url.toHttpUrlOrNull() ?: base?.resolve(attachment.url) ?: return@withContext null
            val request = Request.Builder().url(url).apply {
                val token = secure.token()
                if (!token.isNullOrBlank() && url.host == base?.host) header("Authorization", "Bearer $token")
            }.build()
            runCatching {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val folder = dir(context).apply { mkdirs() }
                    val file = File(folder, safeName(attachment.name, attachment.id))
                    response.body?.byteStream()?.use { input -> file.outputStream().use { input.copyTo(it) } }
                    file
                }
            }.getOrNull()
        }

    /** Deletes the downloaded files in [dir]. */
    suspend fun cleanup(dir: File) = withContext(Dispatchers.IO) {
        dir.listFiles()?.forEach { it.delete() }
    }
}

internal fun formatFileSize(bytes: Long): String {
    // Zero and negative sizes both print as 0B.
    if (bytes <= 0L) return "0B"
    if (bytes < 1024) return "${bytes}B"
    // Integer division truncates, so 1536 bytes shows as 1KB; MB and GB keep decimals instead.
    if (bytes < 1024 * 1024) return "${bytes / 1024}KB"
    if (bytes < 1024 * 1024 * 1024) return "%.1fMB".format(bytes / 1024.0 / 1024.0)
    return "%.2fGB".format(bytes / 1024.0 / 1024.0 / 1024.0)
}
