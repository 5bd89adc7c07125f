/*
 * Shows the model account balance held by LlmBalanceChecker and lets the user set a low-balance
 * threshold and a custom balance query. BalanceCard collects the checker's balance state,
 * threshold and saved query, along with the settings' preset and key flags. It refreshes when
 * these change, then draws the amount, warnings and two tappable rows. Tapping a row sets a local
 * flag that opens ThresholdSheet or SourceSheet. Each sheet writes back through setThreshold or
 * setCustom and clears its flag. SourceSheet allows saving only after a successful test, or when
 * both fields are empty.
 */
package app.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.springClick
import app.garvimex.usage.LlmBalance
import app.garvimex.usage.LlmBalanceChecker
import kotlinx.coroutines.launch

/**
 * LLM 余额卡片。显示当前账户余额，低于阈值时提醒；
 * 可以填写余额查询地址和余额字段。
 */
@Composable
fun BalanceCard(checker: LlmBalanceChecker, settings: AndroidDigestSettings) {
    val colors = Rs.colors
    val scope = rememberCoroutineScope()
    val balState by checker.state.collectAsState()
    val threshold by checker.threshold.collectAsState()
    val presetId by settings.presetId.collectAsState()
    val hasKey by settings.hasKey.collectAsState()
    val custom by checker.custom.collectAsState()
    // 当前预设在已保存的服务里找不到模板 ID，就算用户自己加的模型服务。
    val currentProvider = if (AppGraph.isLlmProvidersReady)
        AppGraph.llmProviders.saved.collectAsState().value.find { it.id == presetId }
    else null
    // currentProvider is null while the provider registry is not ready or when no saved entry
    // matches presetId, and both cases count as custom here.
    val isCustom = currentProvider?.templateId == null

    var editThreshold by remember { mutableStateOf(false) }
    var editQuery by remember { mutableStateOf(false) }

    // 模型、密钥或查询地址变了就重新查一次
    LaunchedEffect(presetId, hasKey, custom) {
        checker.refresh()
    }
    // Returning here also skips the sheets below, so neither sheet can open without a key.
    if (!hasKey) return
    // 不支持查余额的内置服务不显示；用户加的服务照样显示，好填查询地址。
    if (!balState.supported && !isCustom) return

    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
        // 头：标题 + 刷新
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("余额", style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.text, modifier = Modifier.weight(1f))
            if (balState.supported) {
                Text(
                    if (balState.loading) "查询中…" else "刷新",
                    style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                    color = colors.accent,
                    modifier = Modifier
                        .clip(CircleShape).background(colors.accentSoft)
                        .springClick { if (!balState.loading) scope.launch { checker.refresh(true) } }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                )
            }
        }

        val bal = balState.balance
        when {
            // 不支持自动查余额：给一行指引
            !balState.supported -> {
                Text(
                    "这个模型服务没有自动查余额。可以填它的余额查询地址，填好后像 DeepSeek 一样显示和提醒。",
                    style = RsType.subhead, color = colors.textSecondary,
                    modifier = Modifier.padding(top = 8.dp))
            }
            bal != null -> {
                // With threshold 10 and a total of 8.5 this is low; a threshold of 0 turns the
                // warning off even when the balance is not available.
                val low = threshold > 0 && (bal.total < threshold || !bal.available)
                Text(
                    if (bal.available) money(bal.total, bal.currency) else "已用完",
                    style = RsType.number, color = if (low) colors.warning else colors.text,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // With both parts present this reads like "赠送 ¥5.00 · 充值 ¥3.00 · 更新于 3 分钟前"; a
                // null granted or toppedUp part is left out.
                val parts = buildList {
                    bal.granted?.let { add("赠送 ${money(it, bal.currency)}") }
                    bal.toppedUp?.let { add("充值 ${money(it, bal.currency)}") }
                    add("更新于 ${ago(bal.updatedAt)}")
                }
                Text(parts.joinToString(" · "), style = RsType.caption, color = colors.textTertiary)
                if (low) Text("余额不多了，用完后整理会失败，请及时充值",
                    style = RsType.caption, color = colors.warning, modifier = Modifier.padding(top = 2.dp))
            }
            // If there is no balance yet and nothing is loading, no branch matches and this slot
            // stays empty.
            balState.loading -> {
                Text("查询中…", style = RsType.subhead, color = colors.textTertiary,
                    modifier = Modifier.padding(top = 8.dp))
            }
        }
        // The error is drawn outside the when, so an older balance and a new error can appear
        // together.
        balState.error?.let {
            Text(it, style = RsType.caption, color = colors.critical, modifier = Modifier.padding(top = 4.dp))
        }

        Column(modifier = Modifier.padding(top = 10.dp)) {
            if (balState.supported) {
                // The threshold is shown with %.0f and a fixed ¥, so 9.6 appears as 10 whatever
                // the balance currency is.
                Line(label = "提醒",
                    value = if (threshold > 0) String.format("低于 ¥%.0f 时提醒", threshold) else "不提醒",
                    onClick = { editThreshold = true })
            }
            // Built-in services get this row only once a query URL is saved, so it can still be
            // edited or cleared.
            if (isCustom || custom.first.isNotBlank()) {
                Line(label = "查询地址",
                    value = custom.first.ifBlank { "未填写" },
                    onClick = { editQuery = true })
            }
        }
    }

    if (editThreshold) {
        ThresholdSheet(
            current = threshold,
            onSave = { checker.setThreshold(it); editThreshold = false },
            onDismiss = { editThreshold = false },
        )
    }
    if (editQuery) {
        SourceSheet(checker, settings.preset.baseUrl, custom) { editQuery = false }
    }
}

@Composable
private fun Line(label: String, value: String, onClick: () -> Unit) {
    val colors = Rs.colors
    Row(
        modifier = Modifier.springClick(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = RsType.subhead, color = colors.textSecondary,
            modifier = Modifier.padding(end = 12.dp))
        Text(value, style = RsType.subhead, color = colors.text,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        Text(" ›", style = RsType.subhead, color = colors.textTertiary)
    }
}

@Composable
fun ThresholdSheet(current: Double, onSave: (Double) -> Unit, onDismiss: () -> Unit) {
    val colors = Rs.colors
    // The remember has no key, so the text is seeded once when the sheet opens and later threshold
    // changes do not reset it.
    val value = remember { mutableStateOf(if (current > 0) String.format("%.0f", current) else "") }
    // This is parsed again on every recomposition. Empty text or text like "1.2.3" gives null,
    // which disables saving.
    val num = value.value.toDoubleOrNull()

    RsSheet(
        title = "余额低于多少时提醒",
        subtitle = "提醒一次；充值回到这个数以上后，下次再低才会再提醒。填 0 不提醒。",
        onDismiss = onDismiss,
    ) {
        SheetInput(value.value, "如 10（元）", onChange = {
            value.value = it.filter { c -> c.isDigit() || c == '.' }.take(7)
        })
        ActionButton("保存", ActionKind.Primary, enabled = num != null && num >= 0,
            onClick = { onSave(num!!) })
    }
}

@Composable
private fun SourceSheet(checker: LlmBalanceChecker, baseUrl: String,
                        custom: Pair<String, String>, onDismiss: () -> Unit) {
    val colors = Rs.colors
    val scope = rememberCoroutineScope()
    // The suggestion is computed again only when baseUrl changes, and it is used as a URL and
    // field pair.
    val suggestion = remember(baseUrl) { LlmBalanceChecker.suggest(baseUrl) }
    // Both fields start from the saved pair and are not re-read if that pair changes while the
    // sheet is open.
    val url = remember { mutableStateOf(custom.first) }
    val total = remember { mutableStateOf(custom.second) }
    val testing = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Result<LlmBalance>?>(null) }

    RsSheet(
        title = "余额查询",
        subtitle = "用整理模型的同一把密钥去查。填服务商的余额接口地址，再写余额在返回结果里的位置（用点隔开，如 data.totalBalance）。",
        onDismiss = onDismiss,
    ) {
        // 有按服务建议的地址和字段时，给一个一键填写
        suggestion?.let { sug ->
            if (url.value != sug.first || total.value != sug.second) {
                Text("按你的模型服务自动填写",
                    style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                    color = colors.accent,
                    modifier = Modifier.clip(CircleShape).background(colors.accentSoft)
                        .springClick {
                            // Clearing result means the filled-in values must be tested again
                            // before saving.
                            url.value = sug.first; total.value = sug.second; result.value = null
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        SheetInput(url.value, "余额接口地址，如 https://…/user/info",
            onChange = { url.value = it.trim(); result.value = null })
        SheetInput(total.value, "余额字段，如 data.totalBalance",
            onChange = { total.value = it.trim(); result.value = null })
        result.value?.let { r: Result<LlmBalance> ->
            Text(
                r.fold(
                    onSuccess = { String.format("查到了：¥%.2f", it.total) },
                    onFailure = { it.message ?: "没查到" },
                ),
                style = RsType.subhead,
                color = if (r.isSuccess) colors.good else colors.critical,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ActionButton(text = if (testing.value) "测试中…" else "测试",
                kind = ActionKind.Secondary, modifier = Modifier.weight(1f),
                enabled = !testing.value && url.value.isNotBlank() && total.value.isNotBlank(),
                onClick = {
                    testing.value = true
                    scope.launch { testSourceSheet(checker, url, total, result, testing) }
                })
            // A successful test enables saving, and so does clearing both fields. A failed test,
            // or one filled field with no test, keeps it disabled.
            val canSave = result.value?.isSuccess == true ||
                    (url.value.isBlank() && total.value.isBlank())
            ActionButton("保存", ActionKind.Primary, modifier = Modifier.weight(1f),
                enabled = canSave, onClick = {
                    checker.setCustom(url.value, total.value)
                    onDismiss()
                })
        }
        Text(
            if (url.value.isBlank() && total.value.isBlank()) "两项都清空再保存，就不再查余额。"
            else "测试成功后才能保存。火山方舟（豆包）等需要另一套密钥的服务查不了。",
            style = RsType.caption, color = colors.textTertiary)
    }
}

fun money(v: Double, currency: String): String {
    // CNY and USD get symbols, and any other code is used as a prefix with a space, so ("EUR",
    // 3.5) gives "EUR 3.50".
    val symbol = when (currency) { "CNY" -> "¥"; "USD" -> "$"; else -> "$currency " }
    return symbol + String.format("%.2f", v)
}

fun ago(at: Long): String {
    // Integer division rounds down, so 59,999 ms gives 0 minutes and "刚刚", and 90 minutes gives "1
    // 小时前". A timestamp in the future gives a negative count and also falls into "刚刚".
    val min = (System.currentTimeMillis() - at) / 60_000
    return when {
        min < 1 -> "刚刚"
        min < 60 -> "$min 分钟前"
        // Days are whole and rounded down, so 1,500 minutes shows as "1 天前".
        min < 24 * 60 -> "${min / 60} 小时前"
        else -> "${min / (24 * 60)} 天前"
    }
}
