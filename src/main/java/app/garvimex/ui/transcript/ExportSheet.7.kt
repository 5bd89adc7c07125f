package app.garvimex.ui.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Packs the files into "<name>.zip" next to the first file.
private suspend fun zip(files: List<File>, name: String): File = withContext(Dispatchers.IO) {
    // files must not be empty, since first() throws on an empty list.
    val out = File(files.first().parentFile, "$name.zip")
    ZipOutputStream(BufferedOutputStream(FileOutputStream(out))).use { zos ->
        files.forEach { f ->
            zos.putNextEntry(ZipEntry(f.name))
            f.inputStream().use { it.copyTo(zos) }
            zos.closeEntry()
        }
    }
    // Returned only after use has closed the stream, so the archive is complete on disk.
    out
}

fun durationWords(ms: Long): String {
    // Rounds up to whole seconds with a floor of one: 61001 ms gives 62 s, shown as "1 分 2 秒"; 0
    // ms gives "1 秒".
    val seconds = ((ms + 999) / 1000).coerceAtLeast(1)
    val minutes = seconds / 60
    val rest = seconds % 60
    return buildString {
        if (minutes > 0) append("$minutes 分 ")
        append("$rest 秒")
    }
}

@Composable
fun ExportResult(files: List<File>, name: String, onUsed: () -> Unit = {}) {
    val c = Rs.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var savedAs by remember { mutableStateOf<String?>(null) }
    var chooserOpen by remember { mutableStateOf(false) }
    files.firstOrNull { it.extension.equals("m4a", true) }?.also { PreviewPlayer(it, files.firstOrNull { file -> file.extension.equals("srt", true) }) }
    Text(
        "已生成：" + files.joinToString("、") { it.name },
        color = c.textTertiary,
        style = RsType.caption
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Once a save reports a name the button stays disabled, so each sheet saves at most once.
        ActionButton(
            if (savedAs != null) "已保存" else "保存",
            ActionKind.Primary, Modifier.weight(1f),
            enabled = savedAs == null
        ) {
            launchZipExport(scope, onUsed, ctx, files, name) { savedAs = it }
        }
        ActionButton("分享", ActionKind.Secondary, Modifier.weight(1f)) {
            // A single file is shared directly; several open the chooser, which is handed onUsed.
            if (files.size == 1) {
                share(ctx, files)
                onUsed()
            } else {
                chooserOpen = true
            }
        }
    }
    savedAs?.let { n ->
        Text(
            "在 文件管理 › 下载 › Garvimex › $n 里",
            color = c.textTertiary,
            style = RsType.caption
        )
    }
    if (chooserOpen) {
        ShareChooser(files, name, onUsed) { chooserOpen = false }
    }
}
