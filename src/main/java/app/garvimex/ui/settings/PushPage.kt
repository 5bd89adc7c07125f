/*
 * Builds the push settings screen and its add/edit sheet in Compose, on top of the PushChannels
 * repository passed in as repo. PushPage collects the channel list and recent logs as state, shows
 * a permission card whose checks are re-read on each resume, and opens ChannelSheet either empty
 * for a new channel or filled from a tapped row. ChannelSheet remembers every form value as its
 * own state holder and hands them all to ChannelSheetContent, which edits them in place and runs
 * repository calls in the sheet's coroutine scope while a shared busy flag blocks dismissal and
 * disables buttons. SubscriptionEditor never changes a subscription itself: presets pass their
 * value straight to onChange, and each field edit goes through a small on…Changed helper that
 * builds a copy and passes it back the same way.
 */
package app.garvimex.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.push.AudioPush
import app.garvimex.push.AudioPushStatus
import app.garvimex.push.FolderLayout
import app.garvimex.push.LinesMode
import app.garvimex.push.NotificationTest
import app.garvimex.push.PushCapabilities
import app.garvimex.push.PushChannel
import app.garvimex.push.PushChannelStatus
import app.garvimex.push.PushChannels
import app.garvimex.push.PushField
import app.garvimex.push.PushFormat
import app.garvimex.push.PushKind
import app.garvimex.push.PushLog
import app.garvimex.push.PushSubscription
import app.garvimex.push.PushTopic
import app.garvimex.push.RecordKind
import app.garvimex.push.RecordTrigger
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.formatBytes
import app.garvimex.ui.verify.formatStamp
import app.garvimex.ui.verify.springClick
import kotlin.collections.listOfNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Default WebDAV base address for the folder channel. channelSheetApplyDefaults and
 * channelSheetOnMode write the same literal into the draft when its URL is blank.
 */
private const val NUTSTORE_DAV = "https://dav.jianguoyun.com/dav/"

// Push channel kinds, grouped under their section headings.
private val KIND_GROUPS = listOf(
    "消息推送" to listOf(
        PushKind.PushPlus, PushKind.WeCom,
        PushKind.ServerChan, PushKind.Feishu, PushKind.DingTalk, PushKind.Telegram,
    ),
    "资料（可推整理结果，给智能体读）" to listOf(
        PushKind.Email, PushKind.Notion, PushKind.MarkdownFolder,
    ),
    "自定义" to listOf(PushKind.Webhook),
)

// 推送设置页：权限卡、说明文字、测试按钮、通道列表、最近推送记录，以及新增 / 编辑通道的弹层。
@Composable
fun PushPage(repo: PushChannels, bottomPadding: Dp) {
    val colors = Rs.colors
    // The initial empty list means the first frame shows zero channels and the header count reads
    // 0 until the flow emits.
    val channelsState = repo.channels.collectAsState(initial = emptyList())
    // remember keeps the flow from repo.logs(30) across recompositions, so it is requested once
    // rather than on every redraw.
    val logs = remember { repo.logs(30) }.collectAsState(initial = emptyList())

    // Holds the channel whose edit sheet is open. A row tap sets it and dismissing the sheet
    // resets it to null, which removes the sheet from composition and discards its form state.
    val pendingTestChannel = remember { mutableStateOf<PushChannel?>(null) }
    // True while the add-channel sheet is shown. It is set by the header pill and cleared by that
    // sheet's dismiss callback.
    val showAddChannel = remember { mutableStateOf(false) }

    // 通知权限申请结果：已授权 → 安排测试通知并提示；未授权 → 打开系统通知设置。
    val context = LocalContext.current
    // Counter bumped on every ON_RESUME. The permission checks below use it as their remember key,
    // so returning from a system settings page re-runs them.
    val resumeTick = remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer in onDispose before
    // adding a fresh one. Without the removal the observer would outlive this screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick.value++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The launcher must be registered during composition, before any click can call launch. Its
    // callback receives the user's answer to the notification permission request fired by the test
    // button.
    val notifPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            NotificationTest.schedule(context)
            android.widget.Toast.makeText(
                context,
                "5 秒后发送测试通知",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } else {
            // 没权限 → 直接打开系统通知设置页。
            android.widget.Toast.makeText(
                context,
                "没有通知权限，已打开系统设置",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
            // Opens the app's own notification settings via the package extra.
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
            // Activity.
            context.startActivity(
                android.content.Intent(
                    android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                ).putExtra(
                    android.provider.Settings.EXTRA_APP_PACKAGE,
                    context.packageName,
                ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    // Bottom padding is the fixed 24 dp plus whatever the caller reserves, e.g. 24 + 56 = 80 dp
    // when a 56 dp bar overlaps the list.
    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 8.dp,
            end = 16.dp,
            bottom = 24.dp + bottomPadding,
        ),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        // The permission card is always the first item, whatever the channel and log lists
        // contain.
        item {
            // 权限状态卡：精确闹钟 + 忽略省电优化。
            val canScheduleExact = remember(resumeTick.value) {
                // Before Android 12 there is no exact-alarm permission to check, so the row shows
                // as enabled and its request pill never appears.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // canScheduleExactAlarms is only reached on API 31 and above, where the method
                    // exists.
                    val am = context.getSystemService(android.app.AlarmManager::class.java)
                    am.canScheduleExactAlarms()
                } else true
            }
            // Both checks are re-read each time the screen resumes, so returning from system
            // settings shows current values.
            val ignoringBatteryOptimizations = remember(resumeTick.value) {
                // Checked on every API level the app runs on. When false, the row offers the
                // request pill.
                context.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(context.packageName)
            }
            // The lambda's ColumnScope receiver is passed on as scope, so PermissionCardContent
            // can use Column-only modifiers such as weight inside the card.
            RsCard(padding = PaddingValues(16.dp)) {
                PermissionCardContent(
                    canScheduleExact = canScheduleExact,
                    ignoringBatteryOptimizations = ignoringBatteryOptimizations,
                    colors = colors,
                    context = context,
                    launcher = notifPermission,
                    scope = this,
                )
            }
        }
        item {
            // Static explanatory text. It is shown even when no channel exists yet.
            Text(
                text = "手机通知照常发。加一个通道，还能把每日回顾、每天的记忆文档推到微信、飞书、钉钉、邮件；想交给你自己的智能体读，用“坚果云同步文件夹”或自定义接口。",
                style = RsType.subhead,
                color = colors.textSecondary,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
            )
        }
        // Header with the channel count and the add pill. It stays visible when the list is empty,
        // so the user can still add the first channel.
        item { channelCountHeader(colors, channelsState, showAddChannel) }

        // The channel card is left out entirely when there are no channels, rather than drawn
        // empty.
        if (channelsState.value.isNotEmpty()) {
            item {
                RsCard(padding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)) {
                    // Rows render inside one card, and tapping a row stores that channel in
                    // pendingTestChannel, which opens its edit sheet below.
                    channelList(channelsState, repo, colors, pendingTestChannel)
                }
            }
        }

        // The section title and the log card appear together, and only once at least one log row
        // has arrived.
        if (logs.value.isNotEmpty()) {
            item {
                Text(
                    text = "最近推送",
                    style = RsType.section,
                    color = colors.textSecondary,
                    modifier = Modifier.padding(start = 4.dp, top = 12.dp),
                )
            }
            item {
                RsCard(padding = PaddingValues(horizontal = 0.dp, vertical = 4.dp)) {
                    // Compares each index with lastIndex so a 0.5 dp separator sits between rows
                    // but not after the last one. For three logs, separators follow rows 0 and 1.
                    logs.value.forEachIndexed { idx, row ->
                        LogRow(row)
                        if (idx != logs.value.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .padding(start = 16.dp)
                                    .fillMaxWidth()
                                    .height(0.5.dp)
                                    .background(colors.separator),
                            )
                        }
                    }
                }
            }
        }
    }

    // Passing null as the channel puts the sheet in create mode: kind tiles show and the save
    // button reads save-and-test.
    if (showAddChannel.value) {
        ChannelSheet(repo, null) { showAddChannel.value = false }
    }
    // A non-null pending channel opens the same sheet in edit mode, and the dismiss callback
    // clears it.
    pendingTestChannel.value?.let { ch ->
        ChannelSheet(repo, ch) { pendingTestChannel.value = null }
    }
}

/**
 * Sends the user to the system page for the exact-alarm permission, scoped to this app with a
 * package: URI.
 */
private fun requestExactAlarmPermission(
    context: Context,
) {
    // runCatching swallows whatever startActivity throws, for example when no activity handles the
    // intent, so the tap then does nothing instead of crashing.
    runCatching {
        context.startActivity(Intent(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Asks the system to exempt this app from battery optimizations, using the same package: URI
 * pattern as the exact-alarm request.
 */
private fun requestIgnoreBatteryOptimizations(
    context: Context,
) {
    // As above, a failed launch is swallowed and nothing is shown.
    runCatching {
        context.startActivity(Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Header row for the channel section. It reads the list size straight from the state, so it
 * recomposes when channels are added or removed.
 */
@Composable
private fun LazyItemScope.channelCountHeader(
    colors: RsColors,
    channels: State<List<PushChannel>>,
    showAdd: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "通道 · ${channels.value.size}",
            color = colors.textSecondary,
            style = RsType.section,
            modifier = Modifier.weight(1f),
        )
        // The pill is drawn filled only while the list is empty, to stress the first add; after
        // that it shows unfilled.
        Pill("添加通道", filled = channels.value.isEmpty(), onClick = { showAdd.value = true })
    }
}

/**
 * Draws every channel row inside the card's Column. The state holder passed as pendingDelete is
 * only ever set here, and setting it opens the edit sheet.
 */
@Composable
private fun ColumnScope.channelList(
    channels: State<List<PushChannel>>,
    channelStore: PushChannels,
    colors: RsColors,
    pendingDelete: MutableState<PushChannel?>,
) {
    // Toggling a row's switch writes straight to the store through setEnabled, with no sheet and
    // no busy flag. Tapping the rest of the row opens the sheet.
    channels.value.forEachIndexed { idx, channel ->
        ChannelRow(
            channel = channel,
            onToggle = { on ->
                channelStore.setEnabled(channel.id, on)
            },
            onOpen = { pendingDelete.value = channel },
        )
        // Separator between rows, none after the last one
        if (idx != channels.value.lastIndex) {
            // The 68 dp start inset equals row padding 16 + badge 40 + spacer 12, so separators
            // line up with the text column instead of running under the badge.
            Box(
                Modifier
                    .padding(start = 68.dp)
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(colors.separator),
            )
        }
    }
}

// Row that displays one push channel, with its colored badge, name,
// subscription summary and on/off switch.
@Composable
private fun ChannelRow(
    channel: PushChannel,
    onToggle: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    val c = Rs.colors
    // springClick comes before padding, so the clickable area includes the 16/12 dp padding and
    // not just the content.
    Row(
        Modifier
            .fillMaxWidth()
            .springClick(onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge shows the first character of kind.title (not shortName) on a 14% tint of the
        // kind's color. An empty title leaves the circle blank.
        Box(
            Modifier.size(40.dp)
                .clip(CircleShape)
                .background(kindColor(channel.kind).copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Text(channel.kind.title.take(1), style = RsType.headline, color = kindColor(channel.kind)) }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the name and summary take the leftover width and ellipsize, so the
        // switch keeps its fixed size.
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = c.text,
                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subscriptionLine(channel.subscription),
                color = c.textSecondary,
                style = RsType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The switch receives the saved enabled flag and reports the inverted value. The row only
        // moves once the store's flow emits the change.
        Switch(channel.enabled, onToggle)
    }
}

/** 权限卡内容：精确闹钟、省电优化各一行，没开的可点去开；末尾发一条测试通知。 */
@Composable
private fun PermissionCardContent(
    canScheduleExact: Boolean,
    ignoringBatteryOptimizations: Boolean,
    colors: RsColors,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: ColumnScope,
) = with(scope) {
    // Each Triple pairs a label, its current state and a request function taking Context. The
    // function references fit because both helpers have that exact signature.
    listOf(
        Triple("精确闹钟：提醒到点准时发", canScheduleExact, ::requestExactAlarmPermission),
        Triple("不受省电优化限制：后台推送不被掐断", ignoringBatteryOptimizations, ::requestIgnoreBatteryOptimizations),
    ).forEach { (label, on, request) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = RsType.body, color = colors.text, modifier = Modifier.weight(1f))
            // A granted permission shows plain text. A missing one shows a pill that calls the
            // matching request with this screen's context.
            if (on) Text("已开启", style = RsType.caption, color = colors.good)
            else Pill("去开启", filled = true) { request(context) }
        }
    }
    Spacer(Modifier.height(8.dp))
    // 通知权限的结果由 launcher 处理：有权限就安排测试通知。Android 13 以前不用申请。
    ActionButton("发一条测试通知", ActionKind.Secondary) {
        // On Android 13 and above, POST_NOTIFICATIONS must be requested at runtime. The launcher's
        // callback then either schedules the test or opens notification settings, so scheduling
        // never happens before the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        else NotificationTest.schedule(context)
    }
}

/** 通道新增/编辑入口：持有表单状态，内容由 [ChannelSheetContent] 画。 */
@Composable
private fun ChannelSheet(channels: PushChannels, channel: PushChannel?, onDismiss: () -> Unit) {
    // The scope belongs to the sheet's composition. Coroutines started from its buttons are
    // cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Every remember here is unkeyed, so initial values come from the channel only when the sheet
    // first enters composition. New sheets start with PushPlus, an empty name, phoneNotice,
    // Markdown and the linked account selected.
    val kind = remember { mutableStateOf(channel?.kind ?: PushKind.PushPlus) }
    val name = remember { mutableStateOf(channel?.name ?: "") }
    // Starts from the channel's plainValues when editing. Secret fields are expected to stay blank
    // there, which the field hints present as keep-current.
    val values = remember { mutableStateMapOf<String, String>().apply { channel?.plainValues?.let { putAll(it) } } }
    val subscription = remember { mutableStateOf(channel?.subscription ?: PushSubscription.phoneNotice) }
    val format = remember { mutableStateOf(channel?.format ?: PushFormat.Markdown) }
    val useLinked = remember { mutableStateOf(channel?.useLinkedNutstore ?: true) }
    val linkedAccount = channels.linkedNutstoreAccount.collectAsState(null)
    // Capabilities and field definitions are re-read whenever the selected kind changes, so
    // switching tiles swaps the form fields and subscription options.
    val capabilities = remember(kind.value) { channels.capabilities(kind.value) }
    val fields = remember(kind.value) { channels.fields(kind.value) }
    // Last outcome shown in the footer. null hides it, success shows green text, failure shows
    // red.
    val result = remember { mutableStateOf<Result<String>?>(null) }
    val busy = remember { mutableStateOf(false) }
    // True when editing, and set to true on the first kind-tile tap when creating.
    val picked = remember { mutableStateOf(channel != null) }
    val confirmRegenerate = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // 保存或发送进行中时不能关。
    RsSheet(if (channel == null) "添加推送通道" else channel.name, channel?.summary, { if (!busy.value) onDismiss() }, true) {
        // All state is passed positionally, so the argument order must match ChannelSheetContent's
        // parameter list exactly.
        ChannelSheetContent(
            channel, Rs.colors, fields, capabilities, scope, channels, onDismiss, kind, values, name, result, picked,
            subscription, useLinked, linkedAccount, format, busy, confirmRegenerate, confirmDelete, this,
        )
    }
}

@Composable
private fun ChannelSheetContent(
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
        // Kind tiles appear only in create mode, so an existing channel can never change its kind
        // here.
        KIND_GROUPS.forEach { (title, kinds) ->
            Label(title)
            // Splits each group into rows of three. The six message kinds make two full rows, and
            // the single custom kind makes one tile plus two spacer slots.
            kinds.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { k ->
                        KindTile(k, on = k == kindState.value, modifier = Modifier.weight(1f)) {
                            // 没输过名字才自动填，改过就不覆盖
                            if (channel == null && k == PushKind.MarkdownFolder
                                && textOf(nameState).isBlank()
                            ) setTextValue(nameState, k.title)
                            // Changing kind clears every typed value and the last result, because
                            // field keys differ between kinds and old values would leak into the
                            // new form.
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
    // Input is cut to 20 characters on every change, so pasting a longer name keeps only its first
    // 20.
    Field(
        textOf(nameState),
        "例如：我的微信",
        secret = false,
    ) { setTextValue(nameState, it.take(20)) }

    // Markdown 文件夹：默认用数据备份里已连接的坚果云，不用再填一遍账号密码；
    // 想换别的账号可以在这里单独填。
    val useManaged = kindState.value == PushKind.MarkdownFolder
    // Only the folder kind offers the choice between the already linked account and its own
    // credentials.
    if (useManaged) {
        Label("坚果云账号")
        Segments(
            listOf("用已连接的坚果云", "单独配置"),
            selected = if (useLinkedState.value) 0 else 1,
        ) { useLinkedState.value = it == 0 }
        if (useLinkedState.value) {
            // A null account is treated as not linked yet: the hint switches to the critical color
            // and asks the user to connect first or configure separately.
            val email = linkedAccount.value
            Text(
                if (email == null) "数据备份里还没连接坚果云，先去连接，或改为单独配置"
                else "用数据备份里已连接的 $email，不用再填账号密码",
                style = RsType.caption,
                color = if (linkedAccount.value == null) colors.critical else colors.textSecondary,
            )
        }
    }

    // With the linked account in use, filterNot on key != "folder" keeps only the field keyed
    // folder, so URL and credential fields are hidden. Any other case shows every field of the
    // kind.
    val visibleFields = if (useManaged && useLinkedState.value) fields.filterNot { it.key != "folder" } else fields
    // Values are keyed by field.key in the shared map. A field never typed into reads as an empty
    // string rather than null.
    visibleFields.forEach { field ->
        Label(field.label)
        // 已有通道的密钥字段留空表示不改
        Field(
            values[field.key] ?: "",
            if (channel != null && field.secret) "已保存，留空表示不改" else field.hint,
            secret = field.secret,
        ) { values[field.key] = it }
    }

    val topics = remember(kindState.value) { channels.topics(kindState.value) }
    // The editor gets the current subscription and writes back a whole new copy through
    // setSubscription. isNew controls whether backfill options appear.
    SubscriptionEditor(
        subscriptionState.value, capabilities,
        isNew = channel == null,
    ) { setSubscription(subscriptionState, it) }

    // The format row appears only when the kind supports at least two formats. With one format
    // there is nothing to choose.
    if (capabilities.formats.size > 1) {
        Label("格式")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Iterating PushFormat.entries and filtering keeps the chips in enum order, whatever
            // order capabilities.formats holds.
            PushFormat.entries.filter { it in capabilities.formats }.forEach { fmt ->
                Choice(fmt.title, on = fmt == formatState.value) { formatState.value = fmt }
            }
        }
        // Webhook 下说明每种格式发出去是什么样
        if (kindState.value == PushKind.Webhook) {
            // This when expression has to cover every PushFormat value, so adding a format means
            // adding a description here.
            Text(
                when (formatState.value) {
                    PushFormat.Markdown -> "直接发 Markdown 正文，适合存成笔记"
                    PushFormat.Json -> "发 JSON，适合程序对接"
                    PushFormat.Text -> "发纯文字，不带格式符号"
                },
                style = RsType.caption, color = colors.textTertiary,
            )
        }
    }

    // ─── 页脚：结果、按钮 ───
    resultState.value?.let { result ->
        Text(
            result.getOrNull() ?: result.exceptionOrNull()?.message ?: "没成功",
            style = RsType.subhead,
            color = if (result.isSuccess) colors.good else colors.critical,
        )
    }

    // The small spacer separates the form from the footer's result text and buttons.
    Spacer(Modifier.height(4.dp))
    // 文件夹用已连接的坚果云时不用填账号；新建的其余情况第一个字段必填
    val needsFirstField = !(kindState.value == PushKind.MarkdownFolder && useLinkedState.value)
    // Saving needs a non-blank name, no busy work, and either an existing channel, a linked-folder
    // setup, or a non-blank first field. Example: a new webhook whose first field is empty cannot
    // be saved. A kind with no fields passes through the ?: true.
    val canSave = textOf(nameState).isNotBlank() && !busyState.value && (
        channel != null || !needsFirstField ||
            fields.firstOrNull()?.let { (values[it.key] ?: "").isNotBlank() } ?: true
    )
    // Create mode reads save-and-test and edit mode reads save. While busy, the label turns into a
    // progress text.
    ActionButton(
        if (busyState.value) "正在保存…"
        else if (channel == null) "保存并测试" else "保存",
        ActionKind.Primary,
        enabled = canSave,
    ) {
        // busy is set and the old result cleared before saveChannel runs, so the sheet cannot be
        // dismissed during the call and stale text disappears at once.
        scope.launch {
            busyState.value = true; resultState.value = null
            saveChannel(channels, channel, values, onClose, kindState, nameState, subscriptionState, formatState, useLinkedState, resultState, busyState)
        }
    }

    // 已有通道才有：状态、立刻推、全部重新生成、测试、删除
    if (channel != null) {
        // The status flow is keyed on channel.id and starts as null, so nothing is drawn until the
        // first emission.
        val status by remember(channel.id) { channels.status(channel.id) }.collectAsState(null)
        status?.let { StatusLine(it) }

        // 录音推送的进度和本月流量
        if (capabilities.audio && channel.subscription.audio != AudioPush.Off) {
            // Audio progress is read only when the kind supports audio and the saved subscription
            // has audio on. Unsaved edits to the audio setting do not show or hide it.
            val audioStatus by remember(channel.id) { channels.audioStatus(channel.id) }.collectAsState(null)
            audioStatus?.let {
                // The monthly estimate suffix is added only when the estimate is non-null. Without
                // one, the line shows just the counts.
                val preview = it.monthlyEstimateBytes?.let { " · 按最近 7 天估一个月约 ${formatBytes(it)}" } ?: ""
                // The line turns to the warning color when the estimate exceeds 900 × 1024 × 1024
                // = 943,718,400 bytes. A missing estimate counts as 0 and never warns.
                Text(
                    "录音：已传 ${it.uploaded} 段" + (if (it.pending > 0) "，待传 ${it.pending} 段" else "") +
                        " · 本月 ${formatBytes(it.bytesThisMonth)}$preview",
                    style = RsType.caption,
                    color = if ((it.monthlyEstimateBytes ?: 0L) > 900L * 1024 * 1024) colors.warning else colors.textSecondary,
                )
                // The last audio upload error, if any, is shown on its own line in the critical
                // color.
                it.lastError?.let { err -> Text(err, style = RsType.caption, color = colors.critical) }
            }
        }

        // Uses the stored channel.subscription, not the one being edited. A channel saved with no
        // records and no lines gets no push-now button until it is saved with one of them.
        if (capabilities.records && (channel.subscription.records.isNotEmpty() || channel.subscription.lines != LinesMode.Off)) {
            ActionButton(
                if (status?.running == true) "正在推…" else "现在推一次",
                ActionKind.Secondary,
                enabled = !busyState.value && status?.running != true,
            ) {
                scope.launch {
                    busyState.value = true
                    // pushNow returns a Result, and getOrThrow inside runCatching turns its
                    // failure into this Result. Both outcomes land in the footer text.
                    resultState.value = runCatching { channels.pushNow(channel.id).getOrThrow() }
                    busyState.value = false
                }
            }
            // 全部重新生成要连点两次确认
            if (capabilities.folder) {
                ActionButton(
                    if (confirmRegenerateState.value) "确定全部重新生成？再点一次" else "全部重新生成",
                    ActionKind.Secondary,
                    enabled = !busyState.value && status?.running != true,
                ) {
                    // The first tap only arms the confirmation and changes the label. The second
                    // tap disarms it and starts the rebuild. It stays armed until the next tap.
                    if (!confirmRegenerateState.value) confirmRegenerateState.value = true
                    else {
                        confirmRegenerateState.value = false
                        scope.launch {
                            busyState.value = true
                            resultState.value = runCatching { channels.rebuild(channel.id).getOrThrow() }
                            busyState.value = false
                        }
                    }
                }
            }
        }
        // Available to any existing channel regardless of capabilities. It is disabled only while
        // busy.
        ActionButton(if (busyState.value) "正在发送…" else "测试一下", ActionKind.Secondary, enabled = !busyState.value) {
            scope.launch {
                busyState.value = true
                // On success, mapCatching turns the returned count into the sent-N-items message.
                // A failure passes through unchanged.
                resultState.value = runCatching { channels.test(channel.id).getOrThrow() }
                    .mapCatching { "发出去了，$it 条" }
                busyState.value = false
            }
        }
        // Two-tap delete: the first tap arms it, the second deletes right away and closes the
        // sheet. This runs on the main thread, with no busy check or coroutine.
        ActionButton(if (confirmDeleteState.value) "确定删除？再点一次" else "删除这个通道", ActionKind.Danger) {
            if (confirmDeleteState.value) { channels.delete(channel.id); onClose() }
            else confirmDeleteState.value = true
        }
    }

}

/**
 * Applies a kind switch: resets the draft and result, narrows topics to those the new kind
 * supports, and for new channels picks a default subscription and folder values.
 */
private fun channelSheetApplyDefaults(
    channel: PushChannel?,
    kind: PushKind,
    draft: SnapshotStateMap<String, String>,
    channels: PushChannels,
    name: MutableState<String>,
    selectedKind: MutableState<PushKind>,
    result: MutableState<Result<String>?>,
    topics: MutableState<Set<PushTopic>>,
    subscription: MutableState<PushSubscription>,
) {
    // A new channel's name follows the kind unless the user typed one of their own.
    if (channel == null && (name.value.isBlank() || name.value == shortName(selectedKind.value))) {
        name.value = shortName(kind)
    }
    selectedKind.value = kind
    draft.clear()
    result.value = null
    // intersect keeps only topics the new kind offers. Switching to a kind with none empties the
    // set.
    topics.value = topics.value.intersect(channels.topics(kind))
    if (channel == null) {
        // New channels get forAgents when the kind can push records, otherwise phoneNotice.
        // Existing channels keep their subscription.
        subscription.value =
            if (channels.capabilities(kind).records) PushSubscription.forAgents else PushSubscription.phoneNotice
    }
    if (channel == null && kind == PushKind.MarkdownFolder) {
        // draft was cleared above, so for a new folder channel both defaults are always written
        // here.
        if (draft["folder"].isNullOrBlank()) draft["folder"] = "Garvimex-Memory"
        if (draft["url"].isNullOrBlank()) draft["url"] = "https://dav.jianguoyun.com/dav/"
    }
}

/**
 * Index 0 means use the linked account. Switching to separate configuration pre-fills the URL only
 * when it is blank, so a typed address survives toggling back and forth.
 */
private fun channelSheetOnMode(
    draft: SnapshotStateMap<String, String>,
    backupMode: MutableState<Boolean>,
    index: Int,
) {
    backupMode.value = index == 0
    if (!backupMode.value && draft["url"].isNullOrBlank()) {
        draft["url"] = "https://dav.jianguoyun.com/dav/"
    }
}

/**
 * Stores the chosen format. It has no other side effects.
 */
private fun channelSheetPickFormat(
    format: PushFormat,
    pickedFormat: MutableState<PushFormat>,
) {
    pickedFormat.value = format
}

/**
 * Saves the draft through saveWithSubscription. Busy is set and the result cleared before the
 * coroutine starts, so the UI locks at once.
 */
private fun channelSheetSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel?,
    draft: SnapshotStateMap<String, String>,
    onDone: () -> Unit,
    name: MutableState<String>,
    topics: MutableState<Set<PushTopic>>,
    subscription: MutableState<PushSubscription>,
    pickedFormat: MutableState<PushFormat>,
    selectedKind: MutableState<PushKind>,
) {
    busy.value = true
    result.value = null
    scope.launch {
        runCatching {
            // toMap takes a plain snapshot of the draft, so edits made during the save do not
            // change what is sent.
            val items = draft.toMap()
            if (channel == null) {
                // A new channel is saved without an id and with useLinkedNutstore passed as false.
                channels.saveWithSubscription(
                    null, selectedKind.value, name.value.trim(), items, subscription.value, pickedFormat.value, false,
                ).getOrThrow()
                "Created"
            } else {
                // An edit keeps the channel's id, kind and linked flag. A blank name falls back to
                // the old name, so an edit can never clear the name.
                channels.saveWithSubscription(
                    channel.id, channel.kind, name.value.trim().ifBlank { channel.name }, items,
                    subscription.value, pickedFormat.value, channel.useLinkedNutstore,
                ).getOrThrow()
                "Saved"
            }
        }.onSuccess {
            result.value = Result.success(it)
            // onDone runs only after a successful save. A failure leaves the sheet open with the
            // error shown.
            onDone()
        }.onFailure {
            result.value = Result.failure(it)
        }
        // busy is cleared whether the save succeeded or failed, which re-enables the buttons.
        busy.value = false
    }
}

/**
 * Sends a test through the repository, locking the UI the same way as a save. On success it
 * reports a fixed message instead of the count.
 */
private fun channelSheetTest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel,
) {
    busy.value = true
    result.value = null
    scope.launch {
        runCatching {
            channels.test(channel.id).getOrThrow()
            "Test sent"
        }.onSuccess { result.value = Result.success(it) }
            .onFailure { result.value = Result.failure(it) }
        busy.value = false
    }
}

/**
 * Two-tap delete that reports its outcome in the result text instead of closing the sheet.
 */
private fun channelSheetConfirmDelete(
    scope: CoroutineScope,
    deleteArmed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel,
) {
    // The first tap only arms the confirmation.
    if (!deleteArmed.value) {
        deleteArmed.value = true
        return
    }
    deleteArmed.value = false
    busy.value = true
    result.value = null
    scope.launch {
        runCatching {
            // delete is wrapped in runCatching, so anything it throws shows as a failure result
            // rather than crashing.
            channels.delete(channel.id)
            "Deleted"
        }.onSuccess { result.value = Result.success(it) }
            .onFailure { result.value = Result.failure(it) }
        busy.value = false
    }
}

/**
 * Triggers pushNow and shows a fixed success message. The failure path mirrors the test helper.
 */
private fun channelSheetSync(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    channels: PushChannels,
    channel: PushChannel,
) {
    busy.value = true
    result.value = null
    scope.launch {
        runCatching {
            channels.pushNow(channel.id).getOrThrow()
            "Synced"
        }.onSuccess { result.value = Result.success(it) }
            .onFailure { result.value = Result.failure(it) }
        busy.value = false
    }
}

/**
 * Two-tap delete that closes through onDone straight after deleting, with no busy flag or result
 * update.
 */
private fun channelSheetDelete(
    channels: PushChannels,
    channel: PushChannel,
    onDone: () -> Unit,
    deleteArmed: MutableState<Boolean>,
) {
    // The first tap only arms the confirmation.
    if (!deleteArmed.value) {
        deleteArmed.value = true
        return
    }

    channels.delete(channel.id)
    onDone()
}

/**
 * Small caption heading above each form input. The 4 dp top padding separates it from the element
 * above.
 */
@Composable
private fun Label(label: String) {
    Text(
        label,
        style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        color = Rs.colors.textTertiary,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Single-line field that draws the placeholder behind the input only while the value is empty. The
 * caller owns the value and must write it back in onChange.
 */
@Composable
private fun Field(
    value: String,
    placeholder: String,
    secret: Boolean,
    onChange: (String) -> Unit,
) {
    val c = Rs.colors
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(c.background)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        textStyle = RsType.body.copy(color = c.text),
        singleLine = true,
        visualTransformation =
            if (secret) {
                // Secret fields are masked as they are typed. The value itself is stored
                // unchanged.
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
        cursorBrush = SolidColor(c.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn before inner(), so the cursor and text sit on top of it
                // in the same box.
                if (value.isEmpty()) Text(placeholder, style = RsType.body, color = c.textTertiary)
                inner()
            }
        },
    )
}

/**
 * Pill-shaped chip. Selection is passed in, not kept here, so a chip lights only when the caller's
 * equality check says so.
 */
@Composable
private fun Choice(text: String, on: Boolean, onClick: () -> Unit) {
    val c = Rs.colors
    // Background and text colors animate separately. The background uses a spring with stiffness
    // 400, while the text color uses the default animation.
    val bg by animateColorAsState(if (on) c.accent else c.card, spring(stiffness = 400f), label = "pushChoice")
    val fg by animateColorAsState(if (on) Color.White else c.textSecondary, label = "pushChoiceFg")
    Text(
        text, style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = fg,
        modifier = Modifier.springClick(onClick = onClick).clip(CircleShape).background(bg)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * Custom two-state switch with no internal state. A tap reports the inverted value and the knob
 * moves only after the caller passes the new value back.
 */
@Composable
private fun Switch(on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    val track by animateColorAsState(if (on) c.accent else c.separator, label = "track")
    // Knob offset: track 50 dp minus 2 dp padding on each side leaves 46 dp, minus the 26 dp knob
    // gives the 20 dp travel.
    val knob by animateDpAsState(if (on) 20.dp else 0.dp, spring(0.65f, 1500f), label = "knob")
    Box(
        Modifier
            .size(width = 50.dp, height = 30.dp).clip(CircleShape).background(track)
            .springClick(onClick = { onChange(!on) })
            .padding(2.dp),
    ) {
        // The offset is applied before size, so the white 26 dp circle slides inside the padded
        // track.
        Box(Modifier.offset(x = knob).size(26.dp).clip(CircleShape).background(Color.White))
    }
}

// Short display name for a push kind.
private fun shortName(k: PushKind): String = when (k) {
    // Kinds without a shorter label fall through to k.title in the else branch.
    PushKind.WeCom -> "企业微信"
    PushKind.Feishu -> "飞书"
    PushKind.DingTalk -> "钉钉"
    PushKind.MarkdownFolder -> "坚果云同步"
    PushKind.Webhook -> "自定义接口"
    else -> k.title
}

// === 自动推送 ===

@Composable
private fun KindTile(kind: PushKind, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Selectable tile for one kind, colored by kindColor and labelled with shortName.
    val c: RsColors = Rs.colors
    val tint = kindColor(kind)
    val bg by animateColorAsState(
        if (on) tint.copy(alpha = 0.14f) else c.background, // 选中微着色
        label = "kindBg",
    )
    // springClick is applied before clip, so the touch target keeps the tile's full bounds. The
    // 1.5 dp border is added only when selected.
    Column(
        modifier = modifier
            .springClick(onClick)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .then(if (on) Modifier.border(1.5.dp, tint, RoundedCornerShape(14.dp)) else Modifier)
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The circle is fully opaque when selected and 85% otherwise, and shows the first
        // character of shortName in white.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = if (on) 1f else 0.85f)),
            contentAlignment = Alignment.Center,
        ) {
            // 代表色圆上放名字首字
            Text(
                text = shortName(kind).take(1),
                style = RsType.subhead.copy(fontWeight = FontWeight(600)),
                color = androidx.compose.ui.graphics.Color.White,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            shortName(kind),
            style = RsType.caption.copy(fontWeight = FontWeight(500)),
            color = if (on) c.text else c.textSecondary,
            maxLines = 1,
        )
    }
}

/** 每种通道的代表色——选择格的底色、描边和首字圆用。 */
private fun kindColor(k: PushKind): androidx.compose.ui.graphics.Color = when (k) {
    // The when has no else branch, so adding a PushKind will not compile until it gets a color
    // here.
    PushKind.WeCom -> androidx.compose.ui.graphics.Color(0xFF4F86C6)
    PushKind.Feishu -> androidx.compose.ui.graphics.Color(0xFF3370FF)
    PushKind.DingTalk -> androidx.compose.ui.graphics.Color(0xFF1F7AE0)
    PushKind.MarkdownFolder -> androidx.compose.ui.graphics.Color(0xFF7C5CC4)
    PushKind.Webhook -> androidx.compose.ui.graphics.Color(0xFFB08A2E)
    PushKind.PushPlus -> androidx.compose.ui.graphics.Color(0xFF2E9C93)
    PushKind.ServerChan -> androidx.compose.ui.graphics.Color(0xFF7E68C2)
    PushKind.Telegram -> androidx.compose.ui.graphics.Color(0xFF2AA3DF)
    PushKind.Email -> androidx.compose.ui.graphics.Color(0xFFD0743C)
    PushKind.Notion -> androidx.compose.ui.graphics.Color(0xFF5F5A54)
}

/** 这个目的地会推什么，拼成一行。 */
private fun subscriptionLine(s: PushSubscription): String {
    // Builds the one-line summary under each channel name from whatever parts are switched on.
    val parts = mutableListOf<String>()
    if (s.summaries) parts += "摘要"
    if (s.reminders) parts += "提醒"
    if (s.records.isNotEmpty()) parts += "整理结果 ${s.records.size} 类"
    if (s.lines != LinesMode.Off) parts += "原话"
    // Trigger and incremental/full text are added only when records or lines are pushed, since
    // they do not apply to summaries or reminders.
    if (s.records.isNotEmpty() || s.lines != LinesMode.Off) {
        // Schedule times are minutes since midnight, sorted before formatting. For example, [1320,
        // 420] becomes 7:00 and 22:00.
        val t = when (val tr = s.trigger) {
            is RecordTrigger.Schedule ->
                tr.times.sorted().joinToString("、") { m -> "%d:%02d".format(m / 60, m % 60) } + " 推"
            is RecordTrigger.OnChange -> "有新内容就推"
            RecordTrigger.Manual -> "只手动推"
        }
        parts += t
        parts += if (s.incremental) "增量" else "全量"
    }
    // 什么都没勾也占一行，不让卡片空着
    return parts.ifEmpty { listOf("还没选推什么") }.joinToString(" · ")
}

/** 最近一次推送的状态。 */
@Composable
private fun StatusLine(status: PushChannelStatus) {
    val c = Rs.colors
    // Order matters: running wins over an error, an error wins over the last push time, and
    // never-pushed is the fallback.
    val text = when {
        status.running -> "正在推送…"
        status.lastError != null -> "上次没推成功：" + status.lastError
        status.lastPushAt != null ->
            "上次 " + formatStamp(status.lastPushAt) + (status.lastResult?.let { " · $it" } ?: "")
        else -> "还没推过"
    }
    // Critical color only for an error that is not being retried right now. A running push always
    // shows in the neutral color.
    Text(
        text,
        style = RsType.subhead,
        color = if (status.lastError != null && !status.running) c.critical else c.textSecondary,
    )
}

/**
 * Formats minutes since midnight: 1290 → "21:30", 420 → "7:00" (hours unpadded, minutes two
 * digits).
 */
private fun hm(m: Int): String = "%d:%02d".format(m / 60, m % 60)

/**
 * Subscription form. Each block reads the current subscription and reports a replacement copy.
 * Blocks the channel cannot use are hidden by capability checks.
 */
@Composable
private fun SubscriptionEditor(
    subscription: PushSubscription,
    capabilities: PushCapabilities,
    isNew: Boolean,
    onChange: (PushSubscription) -> Unit,
) {
    val t = Rs.colors
    // Presets that need records are only offered when the channel supports them.
    val presets = buildList {
        add("手机通知" to PushSubscription.phoneNotice)
        if (capabilities.records) {
            add("给智能体用" to PushSubscription.forAgents)
            add("完整归档" to PushSubscription.fullArchive)
        }
    }
    // Only shown when there is more than one preset to pick from.
    if (presets.size > 1) {
        Block(title = "一键模板", desc = "选了再细调，所有设置都能改") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for ((label, preset) in presets) {
                    // Without incremental support on this channel, drop the preset's
                    // incremental settings so it can still match the current selection.
                    val aligned = if (!capabilities.incremental) preset.copy(
                        incremental = false,
                        fullCheckAt = null,
                    ) else preset
                    // The chip lights when the current subscription equals the aligned preset. Any
                    // later change to a field breaks the equality and unlights it.
                    Choice(label, subscription == aligned) { onChange(aligned) }
                }
            }
        }
    }

    // Summaries and reminders show for every kind, since they need no record capability.
    Block(title = "推什么", desc = null) {
        ToggleRow(
            "摘要",
            "每日回顾、每周回顾、技能卡片，生成后自动推",
            subscription.summaries,
        ) { onSummariesChanged(onChange, subscription, it) }
        ToggleRow(
            "提醒",
            "待办到期、标了重点 3 天没进展，到点推",
            subscription.reminders,
        ) { onRemindersChanged(onChange, subscription, it) }
        // Kinds without records get an explanation in place of the record, lines and trigger
        // options.
        if (!capabilities.records) {
            // Push-only channel: no records to send.
            Text(
                "这种通道只能发短消息，推不了整理结果和原话；想给智能体读，用坚果云同步文件夹或自定义接口。",
                style = RsType.caption,
                color = t.textTertiary,
            )
        } else {
            SubLabel("整理结果（可多选）")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per RecordKind in enum order. Each tap adds or removes that kind from
                // the set.
                for (kind in RecordKind.entries) {
                    Choice(kind.title, subscription.records.contains(kind)) {
                        onRecordKindToggled(onChange, subscription, kind)
                    }
                }
            }
            SubLabel("原话")
            // The segment index is the LinesMode ordinal, because the options come from
            // LinesMode.entries in the same order onLinesChanged uses.
            Segments(
                options = LinesMode.entries.map { it.title },
                selected = subscription.lines.ordinal,
            ) { onLinesChanged(onChange, subscription, it) }
            if (subscription.lines != LinesMode.Off) {
                ToggleRow(
                    "带上语音输入的上下文",
                    "语音输入时屏幕上的对话（别人的消息、AI 回复等）",
                    subscription.lineContext,
                ) { onLineContextChanged(onChange, subscription, it) }
                Text(
                    "原话会以明文推出去，注意保管；“只推我说的”只含声纹认出是你的话。",
                    style = RsType.caption,
                    color = t.warning,
                )
            }
        }
    }

    // Audio options exist only for kinds with the audio capability. Selection is the AudioPush
    // ordinal, as with lines.
    if (capabilities.audio) Block(
        title = "推录音",
        desc = "原始录音放进这个文件夹的“录音/日期/”下；只传不删，手机上的录音过期了云端照样保留",
    ) {
        // Option order follows AudioPush.entries, which onAudioChanged indexes with the tapped
        // position.
        Segments(
            options = AudioPush.entries.map { it.title },
            selected = subscription.audio.ordinal,
        ) { onAudioChanged(onChange, subscription, it) }
        if (subscription.audio != AudioPush.Off) {
            Text(
                if (subscription.audio == AudioPush.Speech) {
                    "转写好后再传，没人说话的、媒体、转写为空的不传"
                } else {
                    "录下就传，包括没人说话的片段"
                },
                style = RsType.caption,
                color = t.textTertiary,
            )
            ToggleRow(
                "附上原话",
                "每段录音配一个同名文字文件",
                subscription.audioWithText,
            ) { onAudioWithTextChanged(onChange, subscription, it) }
            ToggleRow(
                "只在连 WiFi 时传",
                "用流量时先攒着，连上 WiFi 再传",
                subscription.audioWifiOnly,
            ) { onAudioWifiOnlyChanged(onChange, subscription, it) }
            Text(
                "坚果云免费版每月只能上传 1 GB；“全部录音”一天几十 MB，一个月可能超，建议选“只推人声”。",
                style = RsType.caption,
                color = t.warning,
            )
        }
    }

    // Everything below depends on pushing records or lines. With neither selected, or without
    // record support, the editor stops here.
    if (!capabilities.records || (subscription.records.isEmpty() && subscription.lines == LinesMode.Off)) return

    Block(title = "什么时候推", desc = "摘要生成后自动推、提醒到点推；下面只管整理结果和原话") {
        // Offered push hours in minutes since midnight, e.g. 21 → 1260. A stored time outside this
        // list still counts, but has no chip.
        val scheduleTimes = listOf(7, 9, 12, 15, 18, 21, 22, 23).map { it * 60 }
        // Mapping 0/1/2 must match onTriggerModeChanged, which turns the same indices back into
        // OnChange, Schedule and Manual.
        Segments(
            options = listOf("有新内容就推", "按时间推", "只手动"),
            selected = when (subscription.trigger) {
                is RecordTrigger.OnChange -> 0
                is RecordTrigger.Schedule -> 1
                RecordTrigger.Manual -> 2
            },
        ) { onTriggerModeChanged(onChange, subscription, it) }
        when (val trigger = subscription.trigger) {
            is RecordTrigger.OnChange -> {
                SubLabel("两次之间至少隔")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Minutes below 60 show as minutes, others as whole hours, so 120 shows as 2
                    // hours. A stored gap such as 45 lights no chip.
                    for (minutes in listOf(15, 30, 60, 120, 240)) {
                        Choice(
                            if (minutes < 60) "$minutes 分钟" else "${minutes / 60} 小时",
                            trigger.minGapMinutes == minutes,
                        ) { onMinGapChanged(onChange, subscription, minutes) }
                    }
                }
            }
            is RecordTrigger.Schedule -> {
                SubLabel("每天这些时间推（可多选）")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (minutes in scheduleTimes) {
                        // Tapping a lit time removes it and tapping an unlit one adds it. The last
                        // remaining time cannot be removed.
                        Choice(hm(minutes), trigger.times.contains(minutes)) {
                            onScheduleTimeToggled(trigger, minutes, onChange, subscription)
                        }
                    }
                }
                // Which days at all. Empty means "every day", so then all days show as selected.
                SubLabel("哪几天")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // i + 1 numbers the labels from 1 for the first to 7 for the last (Sunday).
                    // Those numbers are what weekdays stores.
                    listOf("一", "二", "三", "四", "五", "六", "日").forEachIndexed { i, label ->
                        val weekday = i + 1
                        // An empty weekdays set means every day, so all seven circles light up.
                        val lit = trigger.weekdays.isEmpty() || trigger.weekdays.contains(weekday)
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(if (lit) t.accent else t.background)
                                .springClick {
                                    onWeekdayToggled(trigger, weekday, onChange, subscription)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                style = RsType.subhead,
                                color = if (lit) Color.White else t.textSecondary,
                            )
                        }
                    }
                }
            }
            RecordTrigger.Manual -> Text(
                "只在通道详情里点“现在推一次”时推。",
                style = RsType.caption,
                color = t.textSecondary,
            )
        }
    }

    // The incremental choice and the daily full check appear only when the kind supports
    // incremental pushes.
    if (capabilities.incremental) Block(title = "增量还是全量", desc = null) {
        Segments(
            options = listOf("增量（只推变化）", "全量（每次完整）"),
            selected = if (subscription.incremental) 0 else 1,
        ) { onIncrementalChanged(onChange, subscription, it) }
        if (subscription.incremental) {
            SubLabel("每天全量校对一次，防止漏推")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // null means no daily full check. The others are 1260, 1320 and 1380 minutes,
                // shown as 21:00–23:00.
                for (minutes in listOf<Int?>(null, 21 * 60, 22 * 60, 23 * 60)) {
                    Choice(
                        minutes?.let { hm(it) } ?: "不校对",
                        subscription.fullCheckAt == minutes,
                    ) { onFullCheckAtChanged(onChange, subscription, minutes) }
                }
            }
        }
    }

    Block(title = "范围", desc = null) {
        SubLabel("只推最近")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // null means no limit on how far back to push. The others are day counts.
            for (days in listOf<Int?>(7, 30, 90, 365, null)) {
                Choice(
                    days?.let { "$it 天" } ?: "不限",
                    subscription.rangeDays == days,
                ) { onRangeDaysChanged(onChange, subscription, days) }
            }
        }
        ToggleRow(
            "排除电视、视频等媒体",
            "外放的剧、视频不推",
            subscription.excludeMedia,
        ) { onExcludeMediaChanged(onChange, subscription, it) }
        // Backfill applies only when a channel is first enabled, so it is offered only in create
        // mode.
        if (isNew) {
            SubLabel("第一次开启时，补推以前的")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 0 means start from today, 30 the last 30 days, and null everything.
                for ((label, days) in listOf("从今天开始" to 0, "最近 30 天" to 30, "全部" to null)) {
                    Choice(label, subscription.backfillDays == days) {
                        onBackfillDaysChanged(onChange, subscription, days)
                    }
                }
            }
        }
    }

    // File layout options show only for folder-capable kinds. The note below them changes with the
    // chosen layout.
    if (capabilities.folder) Block(title = "文件怎么放", desc = null) {
        Segments(
            options = FolderLayout.entries.map { it.title },
            selected = subscription.layout.ordinal,
        ) { onLayoutChanged(onChange, subscription, it) }
        Text(
            if (subscription.layout == FolderLayout.ByCategory) {
                "重点、待办、灵感、决定各一个汇总文件，再加每天一个文件；适合给智能体读。"
            } else {
                "只按天放，每天一个文件写全当天内容；适合归档。"
            },
            style = RsType.caption,
            color = t.textTertiary,
        )
    }
}

/**
 * Each of these helpers copies the old subscription with one field changed and passes the copy to
 * onChange. None of them touches state directly.
 */
private fun onSummariesChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(summaries = value))
}

private fun onRemindersChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(reminders = value))
}

/**
 * Toggles membership: a selected kind is removed and an unselected one added, using set arithmetic
 * on a copy.
 */
private fun onRecordKindToggled(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    kind: RecordKind,
) {
    val next =
        if (old.records.contains(kind)) {
            old.records - kind
        } else {
            old.records + kind
        }
    onChange(old.copy(records = next))
}

/**
 * index must be a valid position in LinesMode.entries. Segments built from the same entries
 * guarantees it.
 */
private fun onLinesChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    onChange(old.copy(lines = LinesMode.entries[index]))
}

private fun onLineContextChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(lineContext = value))
}

private fun onAudioChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    onChange(old.copy(audio = AudioPush.entries[index]))
}

private fun onAudioWithTextChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(audioWithText = value))
}

private fun onAudioWifiOnlyChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(audioWifiOnly = value))
}

/**
 * Re-selecting the current mode keeps its settings. Switching creates a default (30-minute gap, or
 * a single 22:00 time), and the other mode's earlier settings are lost.
 */
private fun onTriggerModeChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    val nextTrigger =
        when (index) {
            0 ->
                (old.trigger as? RecordTrigger.OnChange)
                    ?: RecordTrigger.OnChange(minGapMinutes = 30)
            1 ->
                (old.trigger as? RecordTrigger.Schedule)
                    ?: RecordTrigger.Schedule(times = listOf(22 * 60))
            else -> RecordTrigger.Manual
        }
    onChange(old.copy(trigger = nextTrigger))
}

/**
 * Replaces the trigger with a new OnChange built from the tapped gap alone.
 */
private fun onMinGapChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    rule: Int,
) {
    onChange(old.copy(trigger = RecordTrigger.OnChange(minGapMinutes = rule)))
}

/**
 * The cast assumes the trigger is a Schedule, which holds because only the Schedule branch calls
 * this. Removing the last time is ignored, so times are never empty, and the list is stored
 * sorted.
 */
private fun onScheduleTimeToggled(
    trigger: RecordTrigger,
    minute: Int,
    onTrigger: (PushSubscription) -> Unit,
    old: PushSubscription,
) {
    val sch = trigger as RecordTrigger.Schedule
    val next =
        if (sch.times.contains(minute)) {
            sch.times - minute
        } else {
            sch.times + minute
        }
    if (next.isNotEmpty()) {
        onTrigger(old.copy(trigger = sch.copy(times = next.sorted())))
    }
}

/**
 * Expands empty to all seven days first. Example: empty, tap 3 → {1,2,4,5,6,7} is stored. Tap 3
 * again → seven days → stored as empty. Removing the last lit day is ignored.
 */
private fun onWeekdayToggled(
    trigger: RecordTrigger,
    day: Int,
    onTrigger: (PushSubscription) -> Unit,
    old: PushSubscription,
) {
    val sch = trigger as RecordTrigger.Schedule
    val all = (1..7).toSet()
    val cur = sch.weekdays.ifEmpty { all }
    val nxt = if (cur.contains(day)) cur - day else cur + day
    if (nxt.isNotEmpty()) {
        // All 7 selected ≡ every day; store as empty set (the "everyday" sentinel).
        val stored = if (nxt.size == 7) emptySet() else nxt
        onTrigger(old.copy(trigger = sch.copy(weekdays = stored)))
    }
}

/**
 * Segment 0 is incremental and 1 is full. The other incremental settings are left as they were.
 */
private fun onIncrementalChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    onChange(old.copy(incremental = index == 0))
}

/**
 * null turns the daily full check off.
 */
private fun onFullCheckAtChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    v: Int?,
) {
    onChange(old.copy(fullCheckAt = v))
}

private fun onRangeDaysChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    v: Int?,
) {
    onChange(old.copy(rangeDays = v))
}

private fun onExcludeMediaChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    value: Boolean,
) {
    onChange(old.copy(excludeMedia = value))
}

/**
 * null backfills everything and 0 starts from today.
 */
private fun onBackfillDaysChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    v: Int?,
) {
    onChange(old.copy(backfillDays = v))
}

/**
 * Same ordinal-to-entries mapping as the other segment handlers.
 */
private fun onLayoutChanged(
    onChange: (PushSubscription) -> Unit,
    old: PushSubscription,
    index: Int,
) {
    onChange(old.copy(layout = FolderLayout.entries[index]))
}

/**
 * Rounded section with a bold title, an optional caption and the caller's content, spaced 10 dp
 * apart.
 */
@Composable
private fun Block(
    title: String,
    desc: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Rs.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(c.background)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            title,
            color = c.text,
            style =
                RsType.body.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
        )
        if (desc != null) {
            Text(
                desc,
                color = c.textTertiary,
                style = RsType.caption,
            )
        }
        content()
    }
}

/**
 * Secondary heading inside a Block, one step below the Block title.
 */
@Composable
private fun SubLabel(text: String) {
    val c = Rs.colors
    Text(
        text,
        color = c.textSecondary,
        style =
            RsType.caption.copy(
                fontWeight = FontWeight.Medium,
            ),
        modifier = Modifier.padding(top = 2.dp),
    )
}

/**
 * Plain accessors that read or write a state holder's value.
 */
private fun logsOf(state: State<List<PushLog>>): List<PushLog> = state.value

private fun audioStatusOf(state: State<AudioPushStatus>): AudioPushStatus = state.value

/**
 * Color.value is the packed ULong of the color, not a component.
 */
private fun choiceColorB(state: State<Color>) = state.value.value

/**
 * Reads the name state, for example for blank checks in the kind tiles and canSave.
 */
private fun textOf(state: State<String>): String = state.value

private fun setKind(state: MutableState<PushKind>, kind: PushKind) { state.value = kind }

private fun kindTileColor(state: State<Color>) = state.value.value

/**
 * Writes the name state. It is called by the name field and by the kind tile's auto-fill.
 */
private fun setTextValue(state: MutableState<String>, s: String) { state.value = s }

private fun switchSize(state: State<Dp>) = state.value.value

private fun setFormat(state: MutableState<PushFormat>, format: PushFormat) { state.value = format }

private fun switchTrackColor(state: State<Color>) = state.value.value

private fun setTopics(state: MutableState<Set<PushTopic>>, set: Set<PushTopic>) { state.value = set }

private fun channelsOf(state: State<List<PushChannel>>): List<PushChannel> = state.value

private fun choiceColorA(state: State<Color>) = state.value.value

private fun setChannel(state: MutableState<PushChannel>, channel: PushChannel) { state.value = channel }

private fun statusOf(state: State<PushChannelStatus>): PushChannelStatus = state.value

private fun setSubscription(state: MutableState<PushSubscription>, subscription: PushSubscription) { state.value = subscription }

private fun setResult(state: MutableState<Result<String>>, result: Result<String>) { state.value = result }

/**
 * Title and description on the left, the custom Switch on the right. The caller owns the on state.
 */
@Composable
private fun ToggleRow(title: String, desc: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = RsType.body, color = c.text)
            Text(desc, style = RsType.caption, color = c.textSecondary)
        }
        Switch(on, onChange)
    }
}

// A single row summarising one push log entry: a status dot, the title,
// a line with channel, topic and outcome, and a timestamp.
@Composable
private fun LogRow(log: PushLog) {
    val c = Rs.colors
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 11.dp),
    ) {
        // The 6 dp top padding lines the 7 dp status dot up with the title's first line, green for
        // delivered and red for failed.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(7.dp)
                .clip(CircleShape)
                .background(if (log.ok) c.good else c.critical),
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                log.title,
                style = RsType.subhead,
                color = c.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops a missing channel name or topic, so no empty segment or double
            // separator appears. Failures show the error or a fallback, on up to three lines.
            Text(
                listOfNotNull(log.channelName, log.topic?.title, if (log.ok) "已送达" else (log.error ?: "没发出去"))
                    .joinToString(" · "),
                style = RsType.caption,
                color = if (log.ok) c.textTertiary else c.critical,
                maxLines = 3,
            )
        }
        // The timestamp sits at the trailing edge and is never truncated. The middle column takes
        // the remaining width.
        Text(formatStamp(log.at), style = RsType.caption, color = c.textTertiary)
    }
}
