/*
 * Voiceprint sheets backed by `VoiceprintRepository`. They cover adding a person, naming the
 * speaker of a transcript line, one person's page with recording, rename and delete, and the local
 * speaker-separation switch. Saves and recordings launch on the composable's coroutine scope and
 * are given `MutableState` holders such as `name`, `error`, `saving`, `seconds`, `note` and
 * `recording`, which they can write back to the UI. In `PersonDialog`, the recording `Job` held in
 * state serves as the is-recording signal for the button label. A tap starts or cancels that job,
 * and ON_STOP cancels it too. Person id 0 is 我: only that person is shown reading passages, and
 * the rename and delete controls are hidden for them.
 */
package app.garvimex.ui.voiceprint

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.garvimex.transcribe.local.LocalModels
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.voiceprint.VoiceprintPerson
import app.garvimex.voiceprint.VoiceprintRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The short passages "我" reads aloud in turn when recording their own voice. */
internal val READ_PASSAGES = listOf(
    "今天早上出门的时候天有点阴，我带了把伞，结果一路上都没下雨，倒是风挺大的。",
    "我们下周二下午三点开会，先把上个月的进度过一遍，再定一下接下来要做的几件事。",
    "晚饭想吃点清淡的，煮个青菜豆腐汤，再炒一盘鸡蛋，十几分钟就能做好。",
)

/** The sheet that adds a person by name. */
@Composable
fun AddPersonDialog(repo: VoiceprintRepository, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    RsSheet(title = "添加人物", onDismiss = onDismiss) {
        // Typing clears any earlier error, so a stale message doesn't stay under a name that was
        // already changed.
        SheetInput(name.value, "名字，最多 30 个字") { name.value = it; error.value = null }
        error.value?.let { Text(it, color = Rs.colors.critical, style = RsType.caption) }
        ActionButton(
            text = if (saving.value) "正在添加…" else "添加",
            kind = ActionKind.Primary,
            enabled = !saving.value && name.value.isNotBlank(),
        ) {
            // `saving` is set before the launch, so the button turns disabled and shows 正在添加…
            // while the save runs.
            saving.value = true
            scope.launch { addPersonSave(repo, name, onDismiss, error, saving) }
        }
    }
}

/** "这是谁": names the speaker of a transcript line as me, not me, a known person or a new name. */
@Composable
fun AssignPersonDialog(repo: VoiceprintRepository, lineId: Long, text: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val people by repo.people.collectAsState()
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    RsSheet(title = "这是谁", subtitle = "“$text”", onDismiss = onDismiss) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // 是我 and 不是我 mark the line and close at once, without waiting for any result.
            ActionButton("是我", ActionKind.Primary, Modifier.weight(1f)) { repo.markMe(lineId); onDismiss() }
            ActionButton("不是我", ActionKind.Secondary, Modifier.weight(1f)) { repo.markNotMe(lineId); onDismiss() }
        }
        // "我" is person 0, answered by the buttons above.
        people.filter { it.id != 0L }.forEach { person ->
            PersonRow(person, onOpen = { repo.assignPerson(lineId, person.id); onDismiss() })
        }
        SheetInput(name.value, "新的名字，最多 30 个字") { name.value = it; error.value = null }
        error.value?.let { Text(it, color = Rs.colors.critical, style = RsType.caption) }
        ActionButton(
            text = if (saving.value) "正在保存…" else "保存",
            kind = ActionKind.Primary,
            enabled = !saving.value && name.value.isNotBlank(),
        ) {
            saving.value = true
            scope.launch { assignPersonSave(repo, lineId, name, onDismiss, error, saving) }
        }
    }
}

/** One person's sheet: record their voice, rename or delete them, and their samples and lines. */
@Composable
fun PersonDialog(repo: VoiceprintRepository, person: VoiceprintPerson, onDismiss: () -> Unit) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    // Id 0 is 我. This person reads passages and has no rename or delete controls.
    val me = person.id == 0L
    // Non-null while a recording runs. It is the only state that tells the button to cancel
    // instead of start.
    val recording = remember { mutableStateOf<Job?>(null) }
    val seconds = remember { mutableIntStateOf(0) }
    val passageIndex = remember { mutableStateOf(0) }
    val note = remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf(person.name) }
    var confirmDelete by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Leaving the app stops a recording under way.
    DisposableEffect(lifecycle) {
        // Going to the background cancels the running recording job, so the microphone is not kept
        // recording while the sheet is out of view.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) recording.value?.cancel()
        }
        lifecycle.addObserver(observer)
        PersonDialogDisposableEffect(lifecycle, observer, recording)
    }
    // Re-runs each time `confirmDelete` changes. When armed it waits 3 seconds and disarms, and
    // the reset to false re-runs it to do nothing. A delete tap while armed leaves the key
    // unchanged, so the countdown keeps running.
    LaunchedEffect(confirmDelete) {
        if (confirmDelete) { delay(3_000); confirmDelete = false }
    }

    RsSheet(title = person.name, subtitle = personStatus(person), onDismiss = onDismiss, fixedHeight = true) {
        if (me) {
            RsCard {
                Text("用平常说话的语气读下面这段：", color = c.textSecondary, style = RsType.caption)
                Text(
                    READ_PASSAGES[passageIndex.value % READ_PASSAGES.size],
                    color = c.text, style = RsType.body, modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        ActionButton(
            text = if (recording.value != null) "录音中 ${seconds.intValue} 秒 · 点一下结束" else "录一段声音",
            kind = ActionKind.Primary,
        ) {
            // The same button starts and stops. With a job running it cancels that job, and
            // otherwise it resets the counter and note and launches a new one.
            val running = recording.value
            if (running != null) running.cancel()
            else {
                seconds.intValue = 0
                note.value = null
                // The `Job` is stored so the label and the next tap can see that a recording is in
                // progress.
                recording.value = scope.launch { recordPersonVoice(repo, person, seconds, me, passageIndex, note, recording) }
            }
        }
        note.value?.let { Text(it, color = c.textSecondary, style = RsType.caption) }
        if (!me) {
            SheetInput(name, "名字") { name = it }
            // Enabled only for a non-blank name that differs from the current one after trimming.
            // For 小王, typing "小王 " keeps it disabled.
            ActionButton(text = "改名", kind = ActionKind.Secondary, enabled = name.isNotBlank() && name.trim() != person.name) {
                repo.renamePerson(person.id, name.trim())
            }
            // Deleting needs a second tap within three seconds.
            ActionButton(text = if (confirmDelete) "确定删除${person.name}" else "删除这个人", kind = ActionKind.Danger) {
                // The first tap only arms the button. Deletion happens on the next tap while still
                // armed.
                if (!confirmDelete) confirmDelete = true
                else {
                    repo.deletePerson(person.id)
                    onDismiss()
                }
            }
        }
        PersonSamples(repo, person)
    }
}

/** Local speaker separation: the switch and the speaker model it needs. */
@Composable
fun SpeakerSegmentationSettings() {
    val c = Rs.colors
    val context = LocalContext.current
    // Switch state and download notes live in the "local-asr" preferences. Separation defaults to
    // on when no value is stored.
    val prefs = remember { context.getSharedPreferences("local-asr", Context.MODE_PRIVATE) }
    var on by remember { mutableStateOf(prefs.getBoolean("speakers-enabled", true)) }
    var ready by remember { mutableStateOf(LocalModels.ready(context, LocalModels.speakers)) }
    // The stored note for the speaker-model download, or null when none is stored.
    var status by remember { mutableStateOf(prefs.getString("download-Speakers", null)) }
    // While the model is missing, the download's progress note is read again every second.
    LaunchedEffect(ready) {
        // Polls only while the model is missing. Once `ready` turns true the loop ends, and the
        // new key does not start another loop. Leaving composition cancels it.
        while (!ready) {
            delay(1_000)
            status = prefs.getString("download-Speakers", null)
            ready = LocalModels.ready(context, LocalModels.speakers)
        }
    }
    RsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("本机转写时分出不同的人", color = c.text, style = RsType.body)
                Text(
                    if (ready) "说话人模型已就绪" else status?.let { "说话人模型：$it" } ?: "需要先下载说话人模型，约 7 MB",
                    color = c.textTertiary, style = RsType.caption,
                )
            }
            Toggle(on) {
                on = it
                prefs.edit().putBoolean("speakers-enabled", it).apply()
                // Switching on while the model is missing queues the download. Switching off only
                // stores the flag.
                if (it && !ready) LocalModels.enqueueSpeakers(context)
            }
        }
        // The manual download button shows only when the model is missing, the switch is on and no
        // download note exists.
        if (!ready && on && status == null) {
            ActionButton(text = "下载说话人模型", kind = ActionKind.Secondary, modifier = Modifier.padding(top = 10.dp)) {
                LocalModels.enqueueSpeakers(context)
                // Setting a local note hides the button at once, before any stored note is read
                // back by the polling loop.
                status = "排队中"
            }
        }
    }
}
