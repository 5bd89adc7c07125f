/*
 * Shows the mail page, which has two tabs. The inbox is read from the store's workspace state and
 * lets you pick several mails to delete; the drafts tab is fetched on its own through the store's
 * API. All page state lives in remembered MutableStates at screen level and is passed into
 * MailItemContent and DraftItemContent, so the toolbar, the list rows and the overlays all read
 * the same values. A non-null `opened` shows MailDetailSheet, which fetches the mail's thread,
 * keeps the attachments the inbox listing knew, and offers download-then-save and hand-off to a
 * task. A non-null `deletingDraft` shows a confirm dialog, and `draftBusy` guards that dialog
 * against a second deletion.
 */
package app.garvimex.yuban

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Dot
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** 邮件页：收件箱（多选删除）、邮件详情（会话、附件另存、转成任务）和草稿。 */
@Composable
fun YuBanMailScreen(store: YuBanStore, onSettings: () -> Unit) {
    // Captured here because the draft deletion coroutine runs outside composition and needs a
    // Context passed in.
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // Besides switching tabs, this keys the drafts LaunchedEffect below, so drafts are fetched
    // again each time the drafts tab is shown.
    var showDrafts by remember { mutableStateOf(false) }
    // Selection mode and the chosen mail ids live at screen level, so the "删除 n" count in the
    // toolbar and the row markers drawn by MailItemContent read the same list.
    val selecting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateListOf<String>() }
    // A non-null value opens MailDetailSheet for that mail; the sheet's dismiss sets it back to
    // null.
    val opened = remember { mutableStateOf<MailItem?>(null) }
    // On a failed load only `draftsError` changes, so the last loaded list stays in `drafts` and
    // is still shown under the error block.
    val drafts = remember { mutableStateOf<List<DraftItem>>(emptyList()) }
    val draftsError = remember { mutableStateOf<String?>(null) }
    // `deletingDraft` drives the confirm dialog; `draftBusy` stays true while a deletion runs, so
    // repeated taps on "删除" start only one coroutine.
    val deletingDraft = remember { mutableStateOf<DraftItem?>(null) }
    val draftBusy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Refreshes only while the store is still Loading, so coming back to this page does not fetch
    // again once the state is Ready or Failed.
    LaunchedEffect(store) { if (store.state is WorkspaceState.Loading) store.refresh() }
    // The effect restarts whenever `showDrafts` changes. Leaving the drafts tab cancels a load
    // that is still running, and entering the tab starts a new one.
    LaunchedEffect(showDrafts) { if (showDrafts) loadDrafts(store, drafts, draftsError) }
    NoticeSnackbar(store, snackbar)

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { PageHeader("邮件", "煜办代收的邮件与草稿", onSettings) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Pill("收件箱", filled = !showDrafts) { showDrafts = false }
                    Pill("草稿", filled = showDrafts) { showDrafts = true }
                    Spacer(Modifier.weight(1f))
                    // The delete and cancel pills appear only in the inbox while selection mode is
                    // on.
                    if (selecting.value && !showDrafts) {
                        Pill("删除 ${selected.size}", filled = true) {
                            // `toList()` hands the store a copy, because the callback clears the
                            // live list. The callback ignores its three arguments, and each time
                            // it is called it empties the selection and leaves selection mode.
                            store.deleteMails(selected.toList()) { _, _, _ -> selected.clear(); selecting.value = false }
                        }
                        Pill("取消", filled = false) { selected.clear(); selecting.value = false }
                    }
                }
            }
            if (showDrafts) {
                // The retry runs in the screen's coroutine scope instead of the LaunchedEffect, so
                // it does not depend on `showDrafts` changing.
                draftsError.value?.let { item { EmptyBlock("草稿没加载出来", it, "重试") { scope.launch { loadDrafts(store, drafts, draftsError) } } } }
                val list = drafts.value
                // "没有草稿" is shown only when there is no error, so a failed load is not reported as
                // an empty draft box.
                if (list.isEmpty() && draftsError.value == null) item { EmptyBlock("没有草稿", "煜办起草的回复会出现在这里。") }
                val content = DraftItemContent(list, deletingDraft)
                // Rows are keyed by draft id, so the remaining drafts keep their identity after
                // one is removed from the list.
                items(list.size, key = { list[it].id }) { index -> content(this, index) }
            } else when (val state = store.state) {
                WorkspaceState.Loading -> item { EmptyBlock("正在加载…", "正在连接煜办。") }
                is WorkspaceState.Failed -> item { EmptyBlock("没能加载", state.message, "重试") { store.refresh() } }
                is WorkspaceState.Ready -> {
                    // The inbox shows `mail` in the order the workspace data holds it; unlike
                    // drafts, it is not re-sorted here.
                    val mail = state.data.mail
                    if (mail.isEmpty()) item { EmptyBlock("没有邮件", "煜办代收的邮件会出现在这里。") }
                    val content = MailItemContent(mail, selected, store, selecting, opened)
                    // Keys come from each mail's id through MailItemKey, so selection markers and
                    // row state stay with the same mail when the list changes.
                    items(mail.size, key = MailItemKey({ it.id }, mail)) { index -> content(this, index) }
                }
            }
        }
        // The host sits inside the Box over the list, so snackbars float at the bottom edge
        // instead of scrolling away with the items.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    opened.value?.let { mail -> MailDetailSheet(store, mail) { opened.value = null } }
    deletingDraft.value?.let { draft ->
        AlertDialog(
            onDismissRequest = { deletingDraft.value = null },
            title = { Text("删除草稿？") },
            text = { Text(draft.subject.ifBlank { "（无主题）" }) },
            confirmButton = {
                TextButton(onClick = {
                    if (!draftBusy.value) {
                        // The busy flag is set before launching, so it is already true when a
                        // second click arrives. deleteDraftAndReport is handed `draftBusy` and
                        // `deletingDraft` along with the list states.
                        draftBusy.value = true
                        scope.launch { deleteDraftAndReport(store, draft, context, drafts, draftsError, deletingDraft, draftBusy) }
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletingDraft.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Turns the drafts call into screen state. Ok replaces the list with `newestFirst()` and clears
 * the error. Each failure class only sets a message and leaves `drafts` as it was. Example:
 * HttpError with code 500 gives "读取草稿失败：HTTP 500".
 */
private suspend fun loadDrafts(store: YuBanStore, drafts: MutableState<List<DraftItem>>, error: MutableState<String?>) {
    when (val result = store.api.drafts()) {
        is ApiResult.Ok -> { drafts.value = result.value.newestFirst(); error.value = null }
        ApiResult.NoToken -> error.value = "还没有填写令牌"
        is ApiResult.Unauthorized -> error.value = "令牌无效或已过期"
        is ApiResult.HttpError -> error.value = "读取草稿失败：HTTP ${result.code}"
        is ApiResult.NetworkError -> error.value = "读取草稿失败：网络不可用"
    }
}

/**
 * ModalBottomSheet needs the experimental Material3 opt-in, and the GlobalScope launch in the
 * dispose handler needs the delicate-API opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
@Composable
private fun MailDetailSheet(store: YuBanStore, mail: MailItem, onDismiss: () -> Unit) {
    val c = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as just the opened mail, so the sheet has content before the thread arrives. Keying
    // on `mail.id` resets it when a different mail is opened.
    var thread by remember(mail.id) { mutableStateOf(listOf(mail)) }
    val handingOff = remember { mutableStateOf(false) }
    // Holds the downloaded file and its display name between the download and the CreateDocument
    // result. It is not cleared after a save.
    var pending by remember { mutableStateOf<Pair<File, String>?>(null) }
    // The user picks where to save. A cancelled picker returns a null uri, and then nothing is
    // written.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val file = pending
        if (uri != null && file != null) scope.launch { saveMailAttachment(context, uri, file) }
    }
    // The thread is kept only when the fetch is Ok and non-empty; otherwise `thread` stays as the
    // single opened mail. `mail` is appended to `listed` so it can still be matched when the state
    // is not Ready. Example: the listing shows mail A with one file, and the thread returns A with
    // no downloadable files and a new reply B. A gets the listed names and files, and B is kept as
    // returned.
    LaunchedEffect(mail.threadId) {
        // The thread's items come without their files; each keeps the attachments the list gave it.
        val listed = (store.state as? WorkspaceState.Ready)?.data?.mail.orEmpty() + mail
        (store.api.mailThread(mail.threadId) as? ApiResult.Ok)?.value?.takeIf { it.isNotEmpty() }?.let { items ->
            thread = items.map { item ->
                val known = listed.firstOrNull { it.id == item.id }
                // A thread item keeps its own attachments when it has at least one downloadable
                // file or when no listed mail has its id.
                if (known == null || item.attachmentFiles.any(MailAttachment::downloadable)) item
                else item.copy(attachmentNames = known.attachmentNames, attachmentFiles = known.attachmentFiles)
            }
        }
    }
    // Runs when the sheet leaves composition or the mail changes. The cleanup uses GlobalScope
    // because this composable's `scope` is cancelled on dispose and would drop the work.
    DisposableEffect(mail.id) {
        onDispose { GlobalScope.launch { mailAttachmentCleanup(YuBanAttachments.dir(context)) } }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.background) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text(mail.subject, color = c.text, style = RsType.title)
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label shows the hand-off in progress. handOffMailToTask receives
                // `handingOff`, and a tap while it is true starts nothing.
                Pill(if (handingOff.value) "正在转交…" else "转成任务", filled = true) {
                    if (!handingOff.value) {
                        handingOff.value = true
                        scope.launch { handOffMailToTask(mail, store, context, handingOff) }
                    }
                }
            }
            thread.forEach { item ->
                RsCard(Modifier.padding(top = 12.dp), padding = PaddingValues(16.dp)) {
                    // A blank display name falls back to the sender field, the same rule MailCard
                    // uses.
                    Text(item.from.ifBlank { item.sender }, color = c.text, style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold))
                    Text(item.date, color = c.textTertiary, style = RsType.caption)
                    YuBanMailBody(item.body, modifier = Modifier.padding(top = 8.dp))
                    item.attachmentFiles.forEach { file ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // One caption line per attachment, whether or not it can be
                            // downloaded.
                            Text(
                                "${file.displayType} · ${file.displayName} · ${file.displaySize}",
                                color = c.textSecondary,
                                style = RsType.caption,
                                modifier = Modifier.weight(1f),
                            )
                            // Only downloadable attachments get a save pill.
                            if (file.downloadable) {
                                Pill("另存", filled = false) {
                                    scope.launch {
                                        // A null result means the download failed. The user gets a
                                        // toast and no picker opens.
                                        val downloaded = YuBanAttachments.download(context, store.secure, file)
                                        if (downloaded == null) {
                                            toast(context, "附件下载失败，请重试")
                                        } else {
                                            // `pending` is set before the picker opens, because
                                            // the result arrives later in the launcher callback,
                                            // which reads it.
                                            pending = downloaded to file.displayName
                                            // The display name is offered as the suggested file
                                            // name in the system picker.
                                            saver.launch(file.displayName)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tap calls `onOpen`. The second handler given to ybPressable, the slot TaskCard and
 * NotificationCard use for long press, calls `onSelect`. A selected card is tinted with
 * `accentSoft`.
 */
@Composable
internal fun MailCard(m: MailItem, selecting: Boolean, selected: Boolean, onOpen: () -> Unit, onSelect: () -> Unit) {
    val c = Rs.colors
    RsCard(
        modifier = Modifier.ybPressable(onOpen) { onSelect() },
        padding = PaddingValues(16.dp),
        color = if (selected) c.accentSoft else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // In selection mode a filled or hollow marker takes the place of the unread dot, so
            // the dot is shown only outside selection mode.
            if (selecting) {
                Text(if (selected) "●" else "○", color = c.accent, style = RsType.headline)
                Spacer(Modifier.width(8.dp))
            } else if (m.unread) {
                Dot(c.accent)
                Spacer(Modifier.width(8.dp))
            }
            Text(m.from.ifBlank { m.sender }, color = c.text, style = RsType.headline, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(m.date, color = c.textTertiary, style = RsType.caption, maxLines = 1)
        }
        Text(m.subject, color = c.text, style = RsType.subhead, modifier = Modifier.padding(top = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        YuBanMailPreview(m.body, modifier = Modifier.padding(top = 4.dp))
        // The count comes from `attachmentNames`, not `attachmentFiles`.
        if (m.attachmentNames.isNotEmpty()) {
            Text("附件 ${m.attachmentNames.size} 个", color = c.textTertiary, style = RsType.caption, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * Only the "删除" text is pressable; the rest of the card takes no taps. A blank subject shows as
 * "（无主题）", as in the confirm dialog.
 */
@Composable
internal fun DraftCard(draft: DraftItem, onDelete: () -> Unit) {
    val c = Rs.colors
    RsCard(padding = PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(draft.subject.ifBlank { "（无主题）" }, color = c.text, style = RsType.headline, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("删除", color = c.critical, style = RsType.caption, modifier = Modifier.ybPressable(onDelete).padding(6.dp))
        }
        // An empty recipient list shows just "致：".
        Text("致：" + draft.to.joinToString(", "), color = c.textSecondary, style = RsType.caption)
        Text(draft.body, color = c.textSecondary, style = RsType.subhead, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        // The time line is left out when `createdAt` is null.
        draft.createdAt?.let { Text(formatIso(it), color = c.textTertiary, style = RsType.caption, modifier = Modifier.padding(top = 4.dp)) }
    }
}
