package app.garvimex.ui.scan

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.garvimex.scan.ScanRecognizeResult
import app.garvimex.scan.ScanRepository
import app.garvimex.scan.ScanResult
import app.garvimex.scan.ScanTodo
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

/**
 * Scan sheet.
 *
 * Snap a paper note / whiteboard / screenshot / receipt; [ScanRepository] has the
 * configured model structure it into memories + todos. The user confirms what to keep
 * (save memories / save todos) before anything is written.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanSheet(
    repo: ScanRepository,
    onClose: () -> Unit,
) {
    val colors = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The staged image for the current scan; null means nothing is picked yet, which is what shows
    // the photo/album row.
    val scanFile = remember { mutableStateOf<File?>(null) }
    // The model's structured result; when it is non-null it takes priority over the manual fields
    // on save.
    val scanResult = remember { mutableStateOf<ScanResult?>(null) }
    // The model name reported by recognition; it is passed to save as model, and "扫描" is used
    // there when it is still blank (manual entry).
    var modelName by remember { mutableStateOf("") }
    // True while recognition or saving runs. The whole body is then replaced by a progress card,
    // so no button can be pressed twice meanwhile.
    val busy = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Switches the sheet to the typed-entry form. It is set by the manual button or by a failed
    // recognition that reports the image type as unsupported.
    val manual = remember { mutableStateOf(false) }
    // Both save options start checked; saving requires at least one to stay checked.
    val saveMemory = remember { mutableStateOf(true) }
    val addTodos = remember { mutableStateOf(true) }
    // Editable review fields (pre-filled from the model result; the manual fallback
    // types them by hand). A todo line may carry a due hint in parentheses.
    val manualTitle = remember { mutableStateOf("") }
    val manualTodos = remember { mutableStateOf("") }
    // Camera captures into this staged file (taken by path, not thumbnail). It is
    // handed to recognize() on success; on cancel/failure it is deleted right here.
    // Album pick returns a URI instead and is copied via copyToScanFile.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }

    // Start recognition for [file]. Shared tail of both entry points.
    fun recognize(file: File) {
        // Every entry point resets the previous outcome before starting, so a stale result or
        // error from an earlier image never shows next to the new one.
        scanFile.value = file
        scanResult.value = null
        errorMsg.value = null
        manual.value = false
        busy.value = true
        scope.launch {
            // A thrown exception from the repository becomes an ordinary Failed result with a
            // retry message, so the when below handles only the two result types.
            val result = runCatching { repo.recognize(file) }.getOrElse {
                ScanRecognizeResult.Failed("识别失败，请重试或手动填写")
            }
            when (result) {
                is ScanRecognizeResult.Done -> {
                    scanResult.value = result.result
                    modelName = result.model
                    manualTitle.value = result.result.title
                    manualTodos.value = result.result.todos.joinToString("\n") {
                        if (it.due != null) "${it.text}（${it.due}）" else it.text
                    }
                }
                is ScanRecognizeResult.Failed -> {
                    errorMsg.value = result.message
                    // Only an unsupported-visual failure opens the manual form directly. Any other
                    // failure leaves manual false, so the re-pick / manual row is shown instead.
                    manual.value = result.visualUnsupported
                }
            }
            // Runs after both branches, so the progress card always gives way to either the result
            // or the error.
            busy.value = false
        }
    }

    // Camera: capture writes straight into the FileProvider target file.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val shot = cameraFile.value
        // On success the staged file becomes scanFile through recognize. On cancel or a failed
        // capture the empty target is removed, so no orphan files build up under files/scans.
        if (ok && shot != null) recognize(shot) else shot?.delete()
        // Cleared in both cases, because cameraFile only needs to live across the camera round
        // trip.
        cameraFile.value = null
    }

    // Album: the picked image is copied into a staged file before recognition.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // If the copy throws, including the "cannot open image" error raised in
            // copyToScanFile, the result is null and the read-failure message is shown. Nothing is
            // staged in that case. A null uri (the user cancelled the picker) does nothing at all.
            val copied = runCatching { copyToScanFile(context, uri) }.getOrNull()
            if (copied != null) recognize(copied)
            else errorMsg.value = "图片读取失败，请换一张重试"
        }
    }

    // On dismiss, the staged file is kept while busy, because the running recognize or save
    // coroutine is still reading it.
    ModalBottomSheet(
        onDismissRequest = {
            if (!busy.value) scanFile.value?.delete()
            onClose()
        },
        sheetState = sheetState,
        containerColor = colors.background,
        dragHandle = {
            Box(
                Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 36.dp, height = 5.dp)
                    .clip(CircleShape)
                    .background(colors.separator),
            )
        },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("扫描", style = RsType.title, color = colors.text)
            Text(
                "拍纸、白板、截图或收据，交给当前选中的大模型整理成记忆和待办。",
                style = RsType.subhead,
                color = colors.textSecondary,
            )

            // The busy check comes first, so while a job runs none of the sections below are
            // composed.
            when {
                busy.value -> RsCard(padding = PaddingValues(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            color = colors.accent,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("正在识别图片…", style = RsType.body, color = colors.text)
                    }
                }
                else -> {
                    // The source buttons appear only before an image is staged. After that, the
                    // re-pick button is the way back.
                    if (scanFile.value == null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Pill("拍照", filled = true) {
                                // Write to files/scans first; surface a friendly message
                                // when no camera app can take the capture.
                                val target = newScanFile(context)
                                // The authority string must match a FileProvider declared under
                                // that name, or getUriForFile throws. The camera app writes the
                                // full-size image through this URI.
                                val uri = FileProvider.getUriForFile(
                                    context, "${context.packageName}.files", target,
                                )
                                // This is set before launching so the result callback can find the
                                // target. Because cameraFile is rememberSaveable and File is
                                // Serializable, it survives the activity being recreated while the
                                // camera app is in front.
                                cameraFile.value = target
                                // If no activity can handle the capture, the launch throws. The
                                // unused target and cameraFile are then reset, so the next attempt
                                // starts clean.
                                runCatching { takePicture.launch(uri) }.onFailure {
                                    target.delete()
                                    cameraFile.value = null
                                    Toast.makeText(
                                        context,
                                        "没有可用的相机，请从相册选择",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            }
                            Pill("从相册选择", filled = false) {
                                runCatching {
                                    pickImage.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                                        ),
                                    )
                                }.onFailure {
                                    Toast.makeText(
                                        context,
                                        "没有可用的相册",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            }
                        }
                    }

                    // The error card is composed next to whatever else applies. After a failed
                    // recognition it therefore sits above the re-pick row or the manual form.
                    errorMsg.value?.let {
                        RsCard(
                            padding = PaddingValues(14.dp),
                            color = colors.critical.copy(alpha = 0.08f),
                        ) {
                            Text(it, style = RsType.subhead, color = colors.critical)
                        }
                    }

                    // Re-pick: clears the staged selection so the pick row shows again.
                    if (scanFile.value != null && scanResult.value == null && !manual.value) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Pill("重新选择", filled = false) {
                                // Re-pick discards the staged image entirely; the next pick or
                                // capture stages a new file.
                                scanFile.value?.delete()
                                scanFile.value = null
                                errorMsg.value = null
                                manual.value = false
                                scanResult.value = null
                            }
                            Pill("手动填写", filled = false) {
                                manual.value = true
                                // Clears the fields so no text from a prior recognition carries
                                // into typed entry.
                                manualTitle.value = ""
                                manualTodos.value = ""
                            }
                        }
                    }

                    // The form is hidden once a model result exists, because that result wins on
                    // save anyway.
                    if (manual.value && scanResult.value == null) {
                        Text("手动填写", style = RsType.section, color = colors.textSecondary)
                        LabeledField(
                            "标题",
                            manualTitle.value,
                            { manualTitle.value = it },
                            singleLine = true,
                        )
                        LabeledField(
                            "待办（每行一条）",
                            manualTodos.value,
                            { manualTodos.value = it },
                            singleLine = false,
                        )
                        Text(
                            "想带时间就写成“内容（2026-11-10 15:00）”。",
                            style = RsType.caption,
                            color = colors.textTertiary,
                        )
                    }

                    scanResult.value?.let { result ->
                        RsCard(padding = PaddingValues(16.dp)) {
                            // A blank title from the model is shown with the same fallback title
                            // that manualResult uses.
                            Text(
                                result.title.ifBlank { "扫描记录" },
                                style = RsType.headline,
                                color = colors.text,
                            )
                            if (result.summary.isNotBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    result.summary,
                                    style = RsType.body,
                                    color = colors.textSecondary,
                                )
                            }
                            if (result.tags.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    for (tag in result.tags) {
                                        Text(
                                            "#$tag",
                                            style = RsType.caption,
                                            color = colors.accent,
                                            modifier = Modifier
                                                .clip(CircleShape)
                                                .background(colors.accentSoft)
                                                .padding(horizontal = 9.dp, vertical = 3.dp),
                                        )
                                    }
                                }
                            }
                            if (result.confidence != null) {
                                // The confidence is taken as a 0–1 fraction and truncated, not
                                // rounded. For example, 0.876 shows as 87%, and 0.999 shows as
                                // 99%.
                                val pct = (result.confidence * 100).toInt()
                                Text(
                                    "识别把握 $pct%",
                                    style = RsType.caption,
                                    color = colors.textTertiary,
                                    modifier = Modifier.padding(top = 6.dp),
                                )
                            }
                        }

                        if (result.todos.isNotEmpty()) {
                            Text("识别到的待办", style = RsType.section, color = colors.textSecondary)
                            RsCard(padding = PaddingValues(vertical = 4.dp)) {
                                result.todos.forEachIndexed { i, todo ->
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 14.dp, vertical = 9.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        Text(
                                            "${i + 1}.",
                                            style = RsType.subhead,
                                            color = colors.textTertiary,
                                            modifier = Modifier.padding(top = 1.dp),
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Column {
                                            Text(todo.text, style = RsType.body, color = colors.text)
                                            todo.due?.let {
                                                Text(
                                                    it,
                                                    style = RsType.caption,
                                                    color = colors.accent,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The save controls appear only when there is something to save, either a
                    // model result or the manual form.
                    if (scanResult.value != null || manual.value) {
                        Spacer(Modifier.height(2.dp))
                        CheckRow("存为记忆", saveMemory.value) { saveMemory.value = it }
                        CheckRow("加为待办", addTodos.value) { addTodos.value = it }
                        Row(
                            Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Pill("保存", filled = true) {
                                val toSave = scanResult.value
                                    ?: if (manual.value) {
                                        manualResult(manualTitle.value, manualTodos.value)
                                    } else {
                                        null
                                    }
                                when {
                                    toSave == null -> Toast.makeText(
                                        context,
                                        "没有可保存的内容",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    // Checked after the content check, so an empty form reports
                                    // missing content rather than missing options.
                                    !saveMemory.value && !addTodos.value -> Toast.makeText(
                                        context,
                                        "请至少勾选一项",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    else -> {
                                        // scanFile is set on every path that reaches the save
                                        // controls, so this return exits the click handler quietly
                                        // only if it was cleared in between.
                                        val file = scanFile.value ?: return@Pill
                                        busy.value = true
                                        scope.launch {
                                            val count = runCatching {
                                                // The save options are read inside the coroutine,
                                                // but the body is hidden while busy, so they cannot
                                                // change before the call runs.
                                                repo.save(
                                                    result = toSave,
                                                    saveMemory = saveMemory.value,
                                                    addTodos = addTodos.value,
                                                    image = file,
                                                    model = modelName.ifBlank { "扫描" },
                                                )
                                            }.getOrElse {
                                                Toast.makeText(
                                                    context,
                                                    "保存失败，请重试",
                                                    Toast.LENGTH_SHORT,
                                                ).show()
                                                // A failed save counts as zero saved items. It shows
                                                // its own toast and keeps the sheet open with the
                                                // staged file, so the user can retry.
                                                0
                                            }
                                            busy.value = false
                                            // The sheet closes only when the repository reports at
                                            // least one saved item. A zero count leaves the sheet
                                            // open and the review as it was.
                                            if (count > 0) {
                                                Toast.makeText(
                                                    context,
                                                    "已保存 $count 条，来源：扫描",
                                                    Toast.LENGTH_SHORT,
                                                ).show()
                                                onClose()
                                            }
                                        }
                                    }
                                }
                            }
                            Pill("取消", filled = false) {
                                // Cancel deletes the staged image before closing. After a
                                // successful save the file is not deleted here, because it was
                                // passed to the repository as the image.
                                scanFile.value?.delete()
                                onClose()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = Rs.colors
    // The whole row toggles the option by passing the negated current value. The Checkbox forwards
    // its own new value to the same callback, so both paths flip the same state.
    Row(
        Modifier
            .fillMaxWidth()
            .springClick { onChange(!checked) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            colors = CheckboxDefaults.colors(
                checkedColor = colors.accent,
                uncheckedColor = colors.textTertiary,
            ),
        )
        Text(text, style = RsType.body, color = colors.text)
    }
}

/** A captioned plain text field; multi-line fields show up to 8 lines. */
@Composable
private fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    singleLine: Boolean = false,
) {
    val colors = Rs.colors
    Column {
        Text(label, style = RsType.caption, color = colors.textSecondary)
        Spacer(Modifier.height(4.dp))
        // The field fills the width and is at least 44dp tall. maxLines limits it to one line when
        // singleLine is set and eight lines otherwise.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.card)
                .padding(12.dp),
            textStyle = RsType.body.copy(color = colors.text),
            maxLines = if (singleLine) 1 else 8,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    Text("", style = RsType.body)
                }
                inner()
            },
        )
    }
}

/**
 * Build a save-ready result from the manual fallback's review fields. A todo line may
 * end with a due hint in parentheses ("写周报（每周五）"); everything else is plain text.
 * Returns null when nothing usable was typed.
 */
private fun manualResult(title: String, text: String): ScanResult? {
    val todos = text.lines().map { it.trim() }.filter { it.isNotBlank() }.map { line ->
        val match = Regex("^(.*?)[（(]([^）)]+)[）)]$").find(line)
        if (match != null) {
            ScanTodo(text = match.groupValues[1].trim(), due = match.groupValues[2].trim())
        } else {
            ScanTodo(text = line)
        }
    }.filter { it.text.isNotBlank() }
    if (title.isBlank() && todos.isEmpty()) return null
    // The title is trimmed, falls back to the default title when blank, and is cut to 80
    // characters. Summary and tags are left to the ScanResult defaults or set empty.
    return ScanResult(
        title = title.trim().ifBlank { "扫描记录" }.take(80),
        summary = "",
        todos = todos,
    )
}

/** A fresh staged image file under files/scans. */
private fun newScanFile(context: Context): File {
    // mkdirs runs on every call and does nothing when the folder already exists. The returned file
    // itself is not created here; the camera or the copy brings it into being.
    val dir = File(context.filesDir, "scans").apply { mkdirs() }
    // The name is based on the current time in milliseconds, so files taken in sequence get
    // increasing names.
    return File(dir, "scan-${System.currentTimeMillis()}.jpg")
}

/** Copy a picked image (content URI) into a staged scan file. */
private fun copyToScanFile(context: Context, uri: Uri): File {
    val target = newScanFile(context)
    // use closes both streams even if the copy throws. When openInputStream returns null, error()
    // throws IllegalStateException, and the caller's runCatching turns that into the read-failure
    // message.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(target).use { input.copyTo(it) }
    } ?: error("cannot open image")
    return target
}
