/*
 * Builds a bottom-sheet form for adding or editing a push channel. Each form value starts from the
 * given channel when editing, or from fixed defaults when adding. The values live in remembered
 * Compose state, which the text fields, pickers and checklists update through callbacks. The
 * PushChannels instance decides, per kind, which credential fields appear and whether a linked
 * Nutstore account can be offered. Requests to close the sheet are ignored while the pending flag
 * is true.
 */
package app.garvimex.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannels
import app.garvimex.push.PushFormat
import app.garvimex.push.PushKind
import app.garvimex.push.PushSubscription
import app.garvimex.push.PushTopic
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.RsSheet

/** 通道新增/编辑入口。 */
@Composable
private fun ChannelSheet(channels: PushChannels, channel: PushChannel?, onDismiss: () -> Unit) {
    val colors = Rs.colors
    val scope = rememberCoroutineScope()
    // remember has no key here, so these values are read from channel only on first composition;
    // passing a different channel later does not reset the form.
    var kind by remember { mutableStateOf(channel?.kind ?: PushKind.PushPlus) }
    var name by remember { mutableStateOf(channel?.name ?: shortName(PushKind.PushPlus)) }
    val values = remember {
        // In edit mode the channel's plainValues are copied into a snapshot-state map keyed by
        // field key, so writes from the text fields trigger recomposition.
        mutableStateMapOf<String, String>().apply { channel?.plainValues?.let { putAll(it) } }
    }
    var topics by remember { mutableStateOf(channel?.topics ?: setOf(PushTopic.DailyReview)) }
    var format by remember { mutableStateOf(channel?.format ?: PushFormat.Markdown) }
    var subscription by remember { mutableStateOf(channel?.subscription ?: PushSubscription.phoneNotice) }
    var useLinkedNutstore by remember { mutableStateOf(channel?.useLinkedNutstore ?: true) }
    // The state starts as null until the flow emits, so the linked-account choice below stays
    // hidden until then.
    val linkedNutstoreAccount by channels.linkedNutstoreAccount.collectAsState(null)
    // Keyed on kind, so capabilities and fields are recomputed when kind changes and reused
    // otherwise.
    val capabilities = remember(kind) { channels.capabilities(kind) }
    // pending=true 表示存确认走那条请求没回来，关不能关
    var pending by remember { mutableStateOf(false) }
    var checkResult by remember { mutableStateOf<Result<String>?>(null) }
    var dismissRequested by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // 表单跟随所选类型；字段按 fields() 渲染。
    val fields = remember(kind) { channels.fields(kind) }
    // 编辑时标题用名字。
    val sheetTitle = if (channel == null) "添加推送通道" else channel.name

    // The dismiss lambda drops the request while pending is true, so the sheet cannot close while
    // that request is outstanding.
    RsSheet(
        sheetTitle,
        channel?.summary,
        { if (!pending) onDismiss() },
        true,
    ) {
        // 1. 通道名称
        RsFormLabel("通道名称")
        RsTextField(value = name, onValueChange = { name = it })
        Spacer(Modifier.height(Rs.s4))

        // 2. 格式
        RsFormLabel("格式")
        // The picker reports the chosen format through this callback, and format keeps it.
        FormatPicker(channels, kind) { format = it }
        Spacer(Modifier.height(Rs.s4))

        // 3. 凭据/收件——按 fields() 渲染。
        fields.forEach { field ->
            RsFormLabel(field.label)
            // 按钮字段不渲染输入框。
            if (field.type != FieldType.Button) {
                // A key with no stored value shows as an empty string, and typing writes into
                // values under field.key; text can be revealed only for Secret fields that ask for
                // it.
                RsTextField(
                    value = values[field.key].orEmpty(),
                    onValueChange = { values[field.key] = it },
                    placeholder = field.placeholder,
                    reveal = field.reveal && field.type == FieldType.Secret,
                )
            }
            // 行内动作随字段渲染。
            field.action?.let { action ->
                ChannelAction(channels, action)
                Spacer(Modifier.height(Rs.s2))
            }
            // 已链接坚果云时可选用已绑定的账号。
            if (field.key == "nutstoreCredentialAlias" && capabilities.nutstorePath != null) {
                // The value is copied to a local because a delegated state property cannot be
                // smart-cast after the null check.
                val account = linkedNutstoreAccount
                if (account != null) {
                    Spacer(Modifier.height(Rs.s2))
                    // The choice shows only when the field is the Nutstore credential alias, the
                    // kind has a nutstorePath and a linked account has arrived; choosing updates
                    // useLinkedNutstore.
                    NutstoreChoice(
                        account = account,
                        useLinked = useLinkedNutstore,
                        onChoose = { useLinkedNutstore = it },
                    )
                }
            }
            Spacer(Modifier.height(Rs.s2))
        }

        Spacer(Modifier.height(Rs.s5))
        RsFormLabel("推送内容")
        // Each checklist hands back the whole new selection, which replaces the stored value.
        TopicChecklist(topics) { topics = it }
        Spacer(Modifier.height(Rs.s4))
        RsFormLabel("订阅方式")
        SubscriptionChecklist(subscription) { subscription = it }
    }
}
