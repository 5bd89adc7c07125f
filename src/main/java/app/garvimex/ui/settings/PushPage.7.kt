package app.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.garvimex.push.AudioPush
import app.garvimex.push.LinesMode
import app.garvimex.push.PushCapabilities
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels
import app.garvimex.push.PushField
import app.garvimex.push.PushFormat
import app.garvimex.push.PushKind
import app.garvimex.push.PushSubscription
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.formatBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun channelSheetLambda35(
    channel: PushChannel?,
    colors: RsColors,
    fields: List<PushField>,
    capabilities: PushCapabilities,
    scope: CoroutineScope,
    channels: PushChannels,
    onClose: () -> Unit,
    kindState: MutableState<PushKind>,
    values: SnapshotStateMap<String, String>,
    nameState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
    pickedState: MutableState<Boolean>,
    subscriptionState: MutableState<PushSubscription>,
    useLinkedState: MutableState<Boolean>,
    linkedAccount: State<String?>,
    formatState: MutableState<PushFormat>,
    busyState: MutableState<Boolean>,
    confirmRegenerateState: MutableState<Boolean>,
    confirmDeleteState: MutableState<Boolean>,
    rsSheet: ColumnScope,
) {
    // 新建时先选类型，已有通道只改参数
    if (channel == null) {
        KIND_GROUPS.forEach { (title, kinds) ->
            Label(title)
            // Three tiles per row. For example, 7 kinds give rows of 3, 3 and 1, and the last row
            // gets 2 spacers.
            kinds.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { k ->
                        KindTile(k, picked = k == channelSheetLambda1(kindState), modifier = Modifier.weight(1f)) {
                            // 没输过名字才自动填，改过就不覆盖
                            if (channel == null && k == PushKind.MarkdownFolder
                                && channelSheetLambda4(nameState).isBlank()
                            ) channelSheetLambda5(nameState, k.title)
                            // Fields differ per kind, so values typed for the previous kind are
                            // dropped along with the old result.
                            kindState.value = k
                            values.clear()
                            resultState.value = null
                            pickedState.value = true
                        }
                    }
                    // 每行三格，不满的用空位补齐
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }

    Label("名字")
    Field(
        channelSheetLambda4(nameState),
        "例如：我的微信",
        secret = false,
    ) { channelSheetLambda5(nameState, it.take(20)) }

    // Markdown 文件夹：默认用数据备份里已连接的坚果云，不用再填一遍账号密码；
    // 想换别的账号可以在这里单独填。
    val useManaged = channelSheetLambda1(kindState) == PushKind.MarkdownFolder
    if (useManaged) {
        Label("坚果云账号")
        Segments(
            listOf("用已连接的坚果云", "单独配置"),
            selected = if (channelSheetLambda17(useLinkedState)) 0 else 1,
        ) { useLinkedState.value = it == 0 }
        if (channelSheetLambda17(useLinkedState)) {
            val email = channelSheetLambda19(linkedAccount)
            Text(
                if (email == null) "数据备份里还没连接坚果云，先去连接，或改为单独配置"
                else "用数据备份里已连接的 $email，不用再填账号密码",
                style = RsType.caption,
                color = if (channelSheetLambda19(linkedAccount) == null) colors.critical else colors.textSecondary,
            )
        }
    }

    // The double negative keeps only the field keyed "folder", so the account fields are hidden
    // while the linked account is in use.
    val visibleFields = if (useManaged && channelSheetLambda17(useLinkedState)) fields.filterNot { it.key != "folder" } else fields
    visibleFields.forEach { field ->
        Label(field.label)
        // 已有通道的密钥字段留空表示不改
        Field(
            values[field.key] ?: "",
            if (channel != null && field.secret) "已保存，留空表示不改" else field.hint,
            secret = field.secret,
        ) { values[field.key] = it.trim() }
    }

    // Remembered per kind, so the topics are recomputed only when the kind changes.
    val topics = remember(channelSheetLambda1(kindState)) { channels.topics(channelSheetLambda1(kindState)) }
    SubscriptionEditor(
        channelSheetLambda14(subscriptionState), capabilities,
        allowNone = channel == null,
    ) { channelSheetLambda15(subscriptionState, it) }

    // The picker only shows when there is a real choice, listed in enum order.
    if (capabilities.formats.size > 1) {
        Label("格式")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PushFormat.entries.filter { it in capabilities.formats }.forEach { fmt ->
                Choice(fmt.title, picked = fmt == channelSheetLambda11(formatState)) { formatState.value = fmt }
            }
        }
        // Webhook 下说明每种格式发出去是什么样
        if (channelSheetLambda1(kindState) == PushKind.Webhook) {
            Text(
                when (channelSheetLambda11(formatState)) {
                    PushFormat.Markdown -> "直接发 Markdown 正文，适合存成笔记"
                    PushFormat.Json -> "发 JSON，适合程序对接"
                    PushFormat.Text -> "发纯文字，不带格式符号"
                },
                style = RsType.caption, color = colors.textTertiary,
            )
        }
    }

    // ─── 页脚：结果、按钮 ───
    channelSheetLambda25(resultState)?.let { result ->
        Text(
            result.getOrNull() ?: result.exceptionOrNull()?.message ?: "没成功",
            style = RsType.subhead,
            color = if (result.isSuccess) colors.good else colors.critical,
        )
    }

    Spacer(Modifier.height(4.dp))
    // 文件夹用已连接的坚果云时不用填账号；新建的其余情况第一个字段必填
    val needsFirstField = !(channelSheetLambda1(kindState) == PushKind.MarkdownFolder && channelSheetLambda17(useLinkedState))
    // Existing channels skip the first-field check because blank secrets mean "unchanged". A kind
    // with no fields counts as filled.
    val canSave = channelSheetLambda4(nameState).isNotBlank() && !channelSheetLambda22(busyState) && (
        channel != null || !needsFirstField ||
            fields.firstOrNull()?.let { (values[it.key] ?: "").isNotBlank() } ?: true
    )
    ActionButton(
        if (channelSheetLambda22(busyState)) "正在保存…"
        else if (channel == null) "保存并测试" else "保存",
        ActionKind.Primary,
        enabled = canSave,
    ) {
        scope.launch {
            // Clears the previous result so a stale message doesn't sit next to the busy label.
            busyState.value = true; resultState.value = null
            runCatching {
                channels.save(
                    channel, channelSheetLambda1(kindState), channelSheetLambda4(nameState),
                    values.toMap(), channelSheetLambda14(subscriptionState), channelSheetLambda11(formatState),
                    channelSheetLambda17(useLinkedState),
                )
            }.onSuccess {
                resultState.value = Result.success("保存好了")
                // A new channel closes the sheet on success. An existing one stays open so the
                // "saved" message can be read.
                if (channel == null) onClose()
            }.onFailure { resultState.value = Result.failure(it) }
            // Runs after both success and failure, because runCatching keeps an exception from
            // skipping the reset.
            busyState.value = false
        }
    }

    // 已有通道才有：状态、立刻推、全部重新生成、测试、删除
    if (channel != null) {
        // Keyed on channel.id so the flow is only recreated for a different channel. The status
        // stays null, and StatusLine hidden, until the first emission.
        val status by remember(channel.id) { channels.status(channel.id) }.collectAsState(null)
        status?.let { StatusLine(it) }

        // 录音推送的进度和本月流量
        if (capabilities.audio && channel.subscription.audio != AudioPush.Off) {
            val audioStatus by remember(channel.id) { channels.audioStatus(channel.id) }.collectAsState(null)
            audioStatus?.let {
                // With no estimate, the suffix is empty and the line ends after this month's
                // bytes.
                val preview = it.monthlyEstimateBytes?.let { " · 按最近 7 天估一个月约 ${formatBytes(it)}" } ?: ""
                Text(
                    "录音：已传 ${it.uploaded} 段" + (if (it.pending > 0) "，待传 ${it.pending} 段" else "") +
                        " · 本月 ${formatBytes(it.bytesThisMonth)}$preview",
                    style = RsType.caption,
                    color = if ((it.monthlyEstimateBytes ?: 0L) > 900L * 1024 * 1024) colors.warning else colors.textSecondary,
                )
                it.lastError?.let { err -> Text(err, style = RsType.caption, color = colors.critical) }
            }
        }

        // Manual pushing only appears when the kind supports records and the subscription actually
        // sends records or lines.
        if (capabilities.records && (channel.subscription.records.isNotEmpty() || channel.subscription.lines != LinesMode.Off)) {
            ActionButton(
                if (status?.running == true) "正在推…" else "现在推一次",
                ActionKind.Secondary,
                enabled = !channelSheetLambda22(busyState) && status?.running != true,
            ) {
                scope.launch {
                    busyState.value = true
                    // The value from pushNow becomes the footer text directly, so it must be a
                    // String.
                    resultState.value = runCatching { channels.pushNow(channel.id) }
                    busyState.value = false
                }
            }
            // 全部重新生成要连点两次确认
            if (capabilities.folder) {
                ActionButton(
                    if (channelSheetLambda31(confirmRegenerateState)) "确定全部重新生成？再点一次" else "全部重新生成",
                    ActionKind.Secondary,
                    enabled = !channelSheetLambda22(busyState) && status?.running != true,
                ) {
                    // The first tap only arms the confirmation. The second tap disarms it before
                    // launching, so a later tap asks again.
                    if (!channelSheetLambda31(confirmRegenerateState)) confirmRegenerateState.value = true
                    else {
                        confirmRegenerateState.value = false
                        scope.launch {
                            busyState.value = true
                            resultState.value = runCatching { channels.regenerate(channel.id) }
                            busyState.value = false
                        }
                    }
                }
            }
        }
        // Disabled while any action is running, so a test can't overlap a save or push.
        ActionButton(if (channelSheetLambda22(busyState)) "正在发送…" else "测试一下", ActionKind.Secondary, enabled = !channelSheetLambda22(busyState)) {
            scope.launch {
                busyState.value = true
                resultState.value = runCatching { channels.test(channel.id) }
                    .mapCatching { "发出去了，$it 条" }
                busyState.value = false
            }
        }
        ActionButton(if (channelSheetLambda28(confirmDeleteState)) "确定删除？再点一次" else "删除这个通道", ActionKind.Danger) {
            // The first tap only switches the label. The second deletes and closes the sheet.
            if (channelSheetLambda28(confirmDeleteState)) { channels.delete(channel.id); onClose() }
            else confirmDeleteState.value = true
        }
    }

}
