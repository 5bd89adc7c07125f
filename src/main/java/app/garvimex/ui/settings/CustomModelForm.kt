/*
 * Builds a settings form for a custom provider, where the user enters a service address, an
 * optional API key and a model name, can fetch a model list, and saves. All field values live in
 * remembered Compose state inside CustomModelForm, and SettingsInput is the shared single-line
 * field used for each input. The address text is classified into an EndpointKind, which picks the
 * colour of the hint under the field and the filled look of the save pill. When an EndpointModeUi
 * is passed, it adds an address-mode switch and a hot-word toggle in full mode, and it takes over
 * saving from the save callback.
 */
package app.garvimex.ui.settings

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.garvimex.transcribe.CustomEndpointMode
import app.garvimex.transcribe.EndpointKind
import app.garvimex.transcribe.OpenAiEndpoint
import app.garvimex.transcribe.RemoteModels
import app.garvimex.transcribe.fullEndpoint
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import app.garvimex.ui.verify.springClick
import kotlinx.coroutines.launch

/** 设置页通用的单行输入框，secret 时按密码方式显示。 */
@Composable
fun SettingsInput(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
) {
    // Colours are read once per composition from the theme, and the decoration box below reuses
    // them for its background and placeholder.
    val colors = Rs.colors
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        textStyle = RsType.body.copy(color = colors.text),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secret) KeyboardType.Password else KeyboardType.Uri,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation()
        else VisualTransformation.None,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            Box(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.background)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // The hint is drawn only while value is empty, so it disappears on the first typed
                // character; every caller in this form trims input, so text made only of spaces
                // brings the hint back.
                if (value.isEmpty()) Text(hint, style = RsType.body, color = colors.textTertiary)
                inner()
            }
        },
    )
}

/**
 * 自定义服务商的通用表单：服务地址、密钥、模型。
 *
 * @param description 表单顶部的一句描述。
 * @param fetch 拉取可用模型。
 */
@Composable
fun CustomModelForm(
    initialEndpoint: String,
    initialModel: String,
    hasKey: Boolean,
    description: String,
    fetch: suspend (endpoint: String, apiKey: String) -> RemoteModels,
    save: (endpoint: String, model: String, apiKey: String) -> Unit,
    /** 非空时表单里出现地址格式开关。 */
    ui: EndpointModeUi? = null,
) {
    val colors = Rs.colors
    // The scope is tied to this composable, so a fetch started below is cancelled if the form
    // leaves composition.
    val scope = rememberCoroutineScope()
    // remember has no keys here, so later changes to initialEndpoint or initialModel do not reset
    // what the user has typed.
    var endpoint by remember { mutableStateOf(initialEndpoint) }
    // The key field always starts empty and a stored key is never shown; hasKey only changes the
    // placeholder and the saved message.
    var apiKey by remember { mutableStateOf("") }
    var model by remember { mutableStateOf(initialModel) }
    var models by remember { mutableStateOf<List<String>>(emptyList()) }
    var menuOpen by remember { mutableStateOf(false) }
    var fetching by remember { mutableStateOf(false) }
    // message and failed work as a pair: failed decides whether message is shown in the critical
    // colour or the secondary one, and fetch and save set both together.
    var message by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    // Without ui the mode stays Auto, so full is false and neither the mode switch nor the
    // hot-word toggle appears.
    var mode by remember { mutableStateOf(ui?.initial ?: CustomEndpointMode.Auto) }
    val full = mode == CustomEndpointMode.Full

    Column(Modifier.animateContentSize()) {
    Text(
        description,
        style = RsType.caption,
        color = colors.textSecondary,
    )

    Spacer(Modifier.height(14.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("服务地址", style = RsType.body, color = colors.text, modifier = Modifier.weight(1f))
        if (ui != null) {
            Segments(
                options = listOf("自动匹配", "完整地址"),
                selected = if (full) 1 else 0,
            ) { index ->
                mode = if (index == 1) CustomEndpointMode.Full else CustomEndpointMode.Auto
                // Switching mode drops the fetched list and any message, since they belonged to
                // the previous mode.
                message = ""
                models = emptyList()
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    SettingsInput(
        value = endpoint,
        onChange = {
            endpoint = it.trim()
            models = emptyList()
        },
        hint = if (full) "服务文档里的完整请求地址"
        else "https://… 或 http://192.168.…",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(6.dp))
    val hint = endpoint
    // kind is recomputed only when the address text or the mode changes. For example, a blank
    // address gives null. In full mode, an address that makes fullEndpoint throw gives Invalid,
    // and otherwise both modes use OpenAiEndpoint.kind.
    val kind = remember(hint, mode) {
        when {
            hint.isBlank() -> null
            full -> runCatching { fullEndpoint(hint) }
                .let {
                    if (it.isFailure) EndpointKind.Invalid
                    else OpenAiEndpoint.kind(hint)
                }
            else -> OpenAiEndpoint.kind(hint)
        }
    }
    val tip = if (full) "按填写的地址请求，可带参数。" else "可填根地址或带 /v1 的地址。"
    // null and every kind not listed here fall to the else branch, which shows the neutral tip;
    // for a blank address that tip is the only feedback.
    when (kind) {
        EndpointKind.LocalHttp ->
            Text("局域网连接 · $tip", style = RsType.caption, color = colors.textSecondary)
        EndpointKind.PublicHttp ->
            Text(
                "未加密的公网连接，密钥和内容可能被截获，建议只在内网使用。", style = RsType.caption,
                color = colors.warning,
            )
        EndpointKind.Invalid ->
            Text(
                if (full) "请填写 http:// 或 https:// 开头的完整地址，不含账号信息和 #。"
                else "请填写 http:// 或 https:// 开头的地址。", style = RsType.caption, color = colors.critical,
            )
        else -> Text(tip, style = RsType.caption, color = colors.textTertiary)
    }

    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.Bottom) {
        Text("API Key", style = RsType.body, color = colors.text)
        Spacer(Modifier.width(6.dp))
        Text("可选", style = RsType.caption, color = colors.textTertiary)
    }
    Spacer(Modifier.height(8.dp))
    SettingsInput(
        value = apiKey,
        onChange = { apiKey = it.trim() },
        hint = if (hasKey) "已保存，留空沿用" else "本地模型不需要可留空",
        modifier = Modifier.fillMaxWidth(),
        secret = true,
    )

    Spacer(Modifier.height(16.dp))
    Text("模型", style = RsType.body, color = colors.text)
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        SettingsInput(
            value = model,
            onChange = { model = it.trim() },
            hint = if (full) "填写模型名" else "拉取后选择，或手动填写",
            modifier = Modifier.weight(1f),
        )
        // The dropdown arrow exists only after a successful fetch returned ids, and editing the
        // address empties models and hides it again.
        if (models.isNotEmpty()) {
            Box {
                Text(
                    "⌄",
                    style = RsType.headline,
                    color = colors.accent,
                    modifier = Modifier
                        .springClick(onClick = { menuOpen = true })
                        .padding(12.dp),
                )
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    containerColor = colors.card,
                    modifier = Modifier.heightIn(max = 300.dp),
                ) {
                    // Each fetched id becomes one menu item, and picking one overwrites any typed
                    // model name and closes the menu.
                    models.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Text(item, style = RsType.body, color = colors.text)
                            },
                            onClick = {
                                model = item
                                menuOpen = false
                            },
                        )
                    }
                }
            }
        }
    }

    // 热词开关只在完整地址模式下出现。
    if (ui != null && full) {
        // The toggle's state comes from ui.prompt and is written back through ui.setPrompt, so it
        // is not held in this form's remembered state.
        val promptOn by ui.prompt.collectAsState()
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("附带热词", style = RsType.body, color = colors.text)
                Text(
                    "服务支持时打开，人名和专有名词更准。", style = RsType.caption,
                    color = colors.textTertiary,
                )
            }
            Spacer(Modifier.width(12.dp))
            Toggle(on = promptOn, onChange = { ui.setPrompt(it) })
        }
    }

    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // 完整地址模式下不提供拉取模型。
        if (!full) {
            Pill(
                text = if (fetching) "拉取中…" else "拉取模型",
                filled = false,
            ) {
                // The fetching flag drops taps while a request runs, so this button starts only
                // one fetch at a time.
                if (!fetching) {
                    fetching = true
                    failed = false
                    scope.launch {
                        // The current endpoint and apiKey values are read when the coroutine runs,
                        // and runCatching sends any exception from fetch to the failure branch.
                        runCatching { fetch(endpoint, apiKey) }
                            .onSuccess { r ->
                                models = r.ids
                                // A non-empty result opens the menu at once, so the user can pick
                                // a model without tapping the arrow.
                                menuOpen = r.ids.isNotEmpty()
                                // An empty list still allows a typed model name; a listed one
                                // clears the message. (RemoteModels says nothing about speech
                                // models, so no list is told apart as one.)
                                message = when {
                                    r.ids.isEmpty() ->
                                        "未列出可用模型，直接填写模型名即可"
                                    else -> ""
                                }
                            }
                            .onFailure {
                                failed = true
                                // The exception's own message is shown when it has one, and a
                                // generic fallback text is shown otherwise.
                                message = it.message ?: "拉取失败"
                            }
                        // The flag is reset after either branch, which re-enables the button and
                        // restores its label.
                        fetching = false
                    }
                }
            }
        }
        // canSave decides only the pill's filled style. For example, a non-blank address whose
        // kind is not Invalid, with model "m", gives true; a blank address (kind null) or a blank
        // model gives false.
        val canSave = kind != null && kind != EndpointKind.Invalid &&
            model.isNotBlank()
        Pill(text = "保存", filled = canSave) {
            // Saving is ignored while a fetch is running.
            if (!fetching) {
                failed = false
                try {
                    // 保存后密钥输入框会被清空，先记下这次是否带有密钥。
                    val withKey = apiKey.isNotBlank() || hasKey
                    // When ui is present, its save also receives the mode and the save parameter
                    // is not called; without ui, only the three strings are passed.
                    if (ui != null) ui.save(endpoint, model, apiKey, mode)
                    else save(endpoint, model, apiKey)
                    // The key field is cleared only after save returns without throwing, so a
                    // failed save keeps the typed key.
                    apiKey = ""
                    message = if (withKey) "地址、密钥和模型已保存" else "地址和模型已保存"
                } catch (e: Exception) {
                    failed = true
                    message = e.message ?: "保存失败"
                }
            }
        }
    }
    // The message row is left out entirely while the message is blank, so no extra spacer appears.
    if (message.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(
            message, style = RsType.caption,
            color = if (failed) colors.critical else colors.textSecondary,
        )
    }
    Spacer(Modifier.height(6.dp))
    Text(
        "密钥仅保存在手机安全区，不回显。模型列表不代表服务已通过测试。",
        style = RsType.caption,
        color = colors.textTertiary,
    )
    }
}
