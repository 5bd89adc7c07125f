package app.garvimex.yuban

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.Pill
import kotlinx.coroutines.CoroutineScope

/**
 * 灵感页：记一句话或一张图，只存在手机上；想做的时候一键交给煜办变成任务。
 * [shared] is an incoming share or the "new idea" shortcut; its text fills the input.
 */
@Composable
fun YuBanIdeasScreen(store: YuBanStore, ideas: YuBanIdeaStore, onSettings: () -> Unit, shared: SharedIdeaPayload? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = Rs.colors
    val deletingIdea = remember { mutableStateOf<IdeaEntry?>(null) }
    val syncingId = remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<Uri?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) image = uri }
    LaunchedEffect(shared?.id) {
        shared?.text?.let { input = it }
        shared?.imageUri?.let { image = Uri.parse(it) }
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { PageHeader("灵感", "只存在手机上，想做时交给煜办", onSettings) }
        item {
            YuBanComposerBlock(
                value = input,
                placeholder = if (image != null) "给这张图配一句（可不填）" else "记下一个想法",
                label = "记下",
                busy = false,
                onValueChange = { input = it },
                onSend = { if (ideas.add(input, image) != null) { input = ""; image = null } },
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill(if (image == null) "加图片" else "换图片", filled = false) {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                if (image != null) {
                    Pill("记下图片", filled = true) { if (ideas.add(input, image) != null) { input = ""; image = null } }
                }
            }
        }
        val list = ideas.ideas
        if (list.isEmpty()) item { EmptyBlock("还没有灵感", "随手记下，之后再整理。") }
        val content = IdeasItemContent(list, colors, deletingIdea, store, context, scope, ideas, syncingId)
        items(list.size, key = { list[it].id }) { index -> content(this, index) }
    }

    deletingIdea.value?.let { idea ->
        AlertDialog(
            onDismissRequest = { deletingIdea.value = null },
            title = { Text("删除这条灵感？") },
            text = { Text(idea.text.ifBlank { "图片灵感" }) },
            confirmButton = { TextButton(onClick = { ideas.delete(idea.id); deletingIdea.value = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deletingIdea.value = null }) { Text("取消") } },
        )
    }
}

/** 把一条灵感交给煜办，新建一条任务。 */
internal fun YuBanStore.syncIdeaToBan(
    context: Context,
    scope: CoroutineScope,
    idea: IdeaEntry,
    ideas: YuBanIdeaStore,
    syncingId: MutableState<String?>,
) = IdeaSyncAction(this, context, scope, syncingId, idea, ideas)()
