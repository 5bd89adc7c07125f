package app.garvimex.ui.transcript

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick
import java.io.File
import kotlinx.coroutines.launch

@Composable
private fun ShareChooser(files: List<File>, name: String, onShared: () -> Unit = {}, onDismiss: () -> Unit) {
    // First file whose extension matches, case-insensitively.
    fun file(ext: String): File? =
        files.firstOrNull { it.extension.equals(ext, ignoreCase = true) }

    val colors = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = remember { prefs(context) }
    // An unknown or missing stored name makes valueOf throw, so the choice falls back to Audio.
    val remembered = remember { runCatching { ShareKind.valueOf(p.getString("shareKind", "Audio")!!) }.getOrDefault(ShareKind.Audio) }
    val all = ShareKind.entries
    // The last-used kind comes first so it heads the list.
    val kinds = listOf(remembered) + all.filter { it != remembered }
    val available = kinds.filter {
        when (it) {
            ShareKind.Audio -> file("m4a") != null
            ShareKind.Text -> file("txt") != null
            // Zip is offered only for two or more files. With no files, no row is shown.
            ShareKind.Zip -> files.size > 1
        }
    }
    RsSheet("分享什么？", "微信等应用一次只能收一个文件", onDismiss) {
        available.forEach { kind ->
            val selected = kind == remembered
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(if (selected) colors.accentSoft else colors.background)
                    .springClick {
                        // The choice is saved before sharing starts, so a failed share still
                        // becomes next time's default.
                        p.edit().putString("shareKind", kind.name).apply()
                        scope.launch {
                            // A failed share is dropped without notice: onShared is not called and
                            // the sheet stays open.
                            runCatching {
                                when (kind) {
                                    // Audio and Text rows exist only when a matching file was
                                    // found, so the lookup here is non-null.
                                    ShareKind.Audio -> shareFile(context, file("m4a")!!, name)
                                    ShareKind.Text -> shareFile(context, file("txt")!!, name)
                                    ShareKind.Zip -> shareFiles(context, files, name)
                                }
                            }.onSuccess { onShared(); onDismiss() }
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(kind.icon, style = RsType.headline)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(kind.title, color = if (selected) colors.accent else colors.text,
                        style = RsType.body.copy(fontWeight = FontWeight.Medium))
                    Text(kind.sub, color = colors.textTertiary, style = RsType.caption)
                }
                if (selected) Text("上次", color = colors.accent, style = RsType.caption)
            }
        }
    }
}
