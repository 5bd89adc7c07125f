/*
 * Shows usage summaries on the settings screen for language-model tokens and cloud transcription.
 * Each view reads per-day rows from a UsageRepository flow covering the 30 days that end today,
 * plus the shared UsagePrice state flow. LlmUsageCard narrows that window to the selected segment
 * and totals the tokens. It then splits the total by purpose into a proportional bar with a
 * legend, and draws a per-day histogram. AsrUsageRow and AsrUsageCard total cloud milliseconds
 * into minutes, rounded up. Each view shows a cost only when the prices it needs are set, and
 * opens PriceSheet, which writes prices back through repository.setPrice so the price flow
 * refreshes every view.
 */
package app.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garvimex.ui.skills.Segments
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.transcript.SettingLine
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.springClick
import app.garvimex.usage.LlmUsageRow
import app.garvimex.usage.UsagePrice
import app.garvimex.usage.UsagePurpose
import app.garvimex.usage.UsageRepository

import java.time.LocalDate

/** token 数的简写：过万用「万」，过亿用「亿」。 */
fun tokensText(n: Long): String = when {
    // Divides by 1e8 or 1e4 and keeps one decimal, so 123_456_789 gives "1.2 亿" and 25_000 gives
    // "2.5 万"; anything under 10_000 prints as a plain integer.
    n >= 100_000_000 -> "%.1f 亿".format(n / 1e8)
    n >= 10_000 -> "%.1f 万".format(n / 1e4)
    else -> n.toString()
}

/**
 * Returns null if either language-model price is missing, so callers offer a price prompt instead
 * of a partial figure. Example: 2,000,000 prompt tokens at 1 per million plus 500,000 completion
 * tokens at 2 per million gives 2.0 + 1.0 = 3.0.
 */
private fun cost(rows: List<LlmUsageRow>, p: UsagePrice): Double? {
    val pi = p.promptPerMillion ?: return null
    val co = p.completionPerMillion ?: return null
    return rows.sumOf { it.promptTokens } / 1e6 * pi + rows.sumOf { it.completionTokens } / 1e6 * co
}

/**
 * Any value below 0.01, zero included, shows the fixed "under one cent" text; otherwise it rounds
 * to two decimals, so 3.456 becomes "约 ¥3.46".
 */
private fun money(v: Double): String = if (v < 0.01) "不到 1 分钱" else "约 ¥%.2f".format(v)

/**
 * The bar segments and the legend dots both take their colors from here, so they always match;
 * because this `when` has no else branch, a new UsagePurpose value will not compile until it gets
 * a color.
 */
private fun purposeColor(p: UsagePurpose): Color = when (p) {
    UsagePurpose.Digest -> Color(0xFFF07B2E)
    UsagePurpose.Ask -> Color(0xFF4F86C6)
    UsagePurpose.Review -> Color(0xFFC8624A)
    UsagePurpose.Skill -> Color(0xFF6E5FA6)
    UsagePurpose.Draft -> Color(0xFF3F8F6F)
    UsagePurpose.Things -> Color(0xFF3A8FB7)
    UsagePurpose.Other -> Color(0xFFB0A89E)
}

@Composable
fun LlmUsageCard(repository: UsageRepository) {
    val c = Rs.colors
    // Remembered, so the date stays fixed for as long as this composition lives, even past
    // midnight; the query window and the histogram days both derive from it.
    val today = remember { LocalDate.now() }
    // Remembering the flow stops each recomposition from starting a new query. The whole 30 days
    // is fetched once and the segment only filters it locally. Until the first emission, rows is
    // empty and the card shows its no-usage text.
    val rows by remember { repository.llm(today.minusDays(29), today) }
        .collectAsState(emptyList())
    val price by repository.price.collectAsState()
    var segment by remember { mutableStateOf(0) } // 0 今天 / 1 本周 / 2 近 30 天
    var showPrice by remember { mutableStateOf(false) }
    val start = when (segment) {
        0 -> today
        // The week starts on Monday: dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so on
        // a Wednesday (3) this subtracts 2 days.
        1 -> today.minusDays((today.dayOfWeek.value - 1).toLong())
        else -> today.minusDays(29)
    }
    // isBefore is negated, so start itself is included; the query already bounds the rows at
    // today.
    val slice = rows.filter { !it.date.isBefore(start) }
    val prompt = slice.sumOf { it.promptTokens }
    val completion = slice.sumOf { it.completionTokens }
    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "用量",
                color = c.text,
                style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f)
            )
            Segments(listOf("今天", "本周", "30 天"), segment) { segment = it }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(tokensText(prompt + completion), color = c.text, style = RsType.number)
            val calls = slice.sumOf { it.calls }
            Text(
                "  token · $calls 次",
                color = c.textSecondary,
                style = RsType.caption,
                modifier = Modifier.padding(bottom = 5.dp)
            )
        }
        Text(
            "输入 ${tokensText(prompt)} · 输出 ${tokensText(completion)}",
            color = c.textTertiary,
            style = RsType.caption
        )

        // 花费：没单价时只给一个填价入口
        val sum = cost(slice, price)
        // Tapping opens PriceSheet whether or not a cost is shown, so prices that are already set
        // can still be edited.
        Text(
            text = if (sum == null) "设置单价后显示估算花费 ›" else "花费 ${money(sum)}",
            color = if (sum == null) c.accent else c.text,
            style = RsType.subhead,
            modifier = Modifier
                .padding(top = 4.dp)
                .springClick { showPrice = true }
        )

        // 分段条 + 用途拆分
        val byPurpose = slice.groupBy { it.purpose }
            .mapValues { (_, v) -> v.sumOf { it.promptTokens + it.completionTokens } }
            .entries.sortedByDescending { it.value }
        // Coerced to at least 1 so the percentage division can never divide by zero.
        val total = byPurpose.sumOf { it.value }.coerceAtLeast(1)
        if (byPurpose.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
            ) {
                // Entries are sorted largest first, so both the bar and the legend lead with the
                // biggest purpose. Compose weights must be positive, so a purpose whose rows sum
                // to zero tokens still gets weight 1.
                byPurpose.forEach { (p, v) ->
                    Box(
                        Modifier
                            .weight(v.toFloat().coerceAtLeast(1f))
                            .fillMaxHeight()
                            .background(purposeColor(p))
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            byPurpose.forEach { (p, v) ->
                Row(
                    Modifier.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(purposeColor(p))
                    )
                    Text(
                        "  ${p.title}",
                        color = c.text,
                        style = RsType.subhead,
                        modifier = Modifier.weight(1f)
                    )
                    // Long integer division truncates: 1 of 3 tokens shows 33%, so the listed
                    // shares can add up to less than 100.
                    Text(
                        "${tokensText(v)} · ${v * 100 / total}%",
                        color = c.textSecondary,
                        style = RsType.subhead
                    )
                }
            }
        } else {
            Spacer(Modifier.height(10.dp))
            Text("这段时间还没有用量", color = c.textTertiary, style = RsType.subhead)
        }

        Spacer(Modifier.height(14.dp))
        Text("近 30 天", color = c.textTertiary, style = RsType.caption)
        // Index 0 is 29 days ago and index 29 is today, which is why i == 29 gets the full accent
        // color.
        val days = (0..29).map { today.minusDays((29 - it).toLong()) }
        // Built from the unfiltered rows, so the histogram always covers 30 days whatever segment
        // is selected.
        val perDay = days.map { d ->
            rows.filter { it.date == d }.sumOf { it.promptTokens + it.completionTokens }
        }
        // If every day is zero, or the list is empty, this falls back to 1 to keep the height
        // ratio defined.
        val dayMax = perDay.maxOrNull()?.coerceAtLeast(1) ?: 1L
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Days with no usage get a 0.05 stub in the separator color. Other days are scaled
            // against the busiest day but kept at 0.08 or more: 100 tokens against a 10,000
            // maximum gives 0.01, which is raised to 0.08.
            perDay.forEachIndexed { i, v ->
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight(
                            if (v == 0L) 0.05f
                            else (v.toFloat() / dayMax).coerceIn(0.08f, 1f)
                        )
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            when {
                                v == 0L -> c.separator
                                i == 29 -> c.accent
                                else -> c.accent.copy(alpha = 0.35f)
                            }
                        )
                )
            }
        }
        Text(
            "自动寻物与时间线共用一次整理，用量计入“整理”；“寻物”包含手动添加和旧版自动识别的用量。",
            color = c.textTertiary,
            style = RsType.caption,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
    // Drawn outside the card and given the current price snapshot to prefill its fields.
    if (showPrice) {
        PriceSheet(repository, price) { showPrice = false }
    }
}

/** 「云端转写」设置行：今天 / 近 30 天分钟 + 可选花费。 */
@Composable
fun AsrUsageRow(repository: UsageRepository) {
    // Runs its own 30-day query, separate from the card it opens.
    val today = remember { LocalDate.now() }
    val rows by remember { repository.asr(today.minusDays(29), today) }
        .collectAsState(emptyList())
    val price by repository.price.collectAsState()
    var open by remember { mutableStateOf(false) }
    val todayMs = rows.filter { it.date == today }.sumOf { it.cloudMillis }
    val monthMs = rows.sumOf { it.cloudMillis }
    // With no cloud milliseconds in the window the row draws nothing. The remembered state above
    // is still kept, so the row appears once usage arrives.
    if (monthMs <= 0) return
    // Rounds up to whole minutes: 1 ms and 60_000 ms both give 1, 60_001 gives 2, and 0 gives 0.
    fun mins(ms: Long) = (ms + 59_999) / 60_000
    // Converts milliseconds to hours before applying the hourly price: 5_400_000 ms at 0.8 per
    // hour is 1.5 × 0.8 = 1.2. Without a price the suffix is empty.
    val cost = price.asrPerHour?.let { " · ${money(monthMs / 3_600_000.0 * it)}" } ?: ""
    SettingLine(
        "云端转写",
        "今天 ${mins(todayMs)} 分 · " +
            "近 30 天 ${mins(monthMs)} 分$cost"
    ) { open = true }
    if (open) {
        RsSheet(
            title = "云端转写用量",
            subtitle = "用本地转写不花钱，不计入这里",
            onDismiss = { open = false }
        ) {
            // The card collects its own flows, so the sheet does not depend on the row's state.
            AsrUsageCard(repository)
        }
    }
}

/**
 * Unlike AsrUsageRow, this card always renders, showing 0 minutes when there is no usage.
 */
@Composable
fun AsrUsageCard(repository: UsageRepository) {
    val c = Rs.colors
    val today = remember { LocalDate.now() }
    val rows by remember { repository.asr(today.minusDays(29), today) }
        .collectAsState(emptyList())
    val price by repository.price.collectAsState()
    var showPrice by remember { mutableStateOf(false) }
    val todayMs = rows.filter { it.date == today }.sumOf { it.cloudMillis }
    val monthMs = rows.sumOf { it.cloudMillis }
    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 16.dp)) {
        Text(
            "云端转写用量",
            color = c.text,
            style = RsType.body.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            fun mins(ms: Long) = (ms + 59_999) / 60_000
            Column(Modifier.weight(1f)) {
                Text(
                    "${mins(todayMs)} 分钟",
                    color = c.text,
                    style = RsType.headline
                )
                Text("今天", color = c.textTertiary, style = RsType.caption)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "${mins(monthMs)} 分钟",
                    color = c.text,
                    style = RsType.headline
                )
                Text("近 30 天", color = c.textTertiary, style = RsType.caption)
            }
        }
        // Null when no hourly price is set; that switches the text below to the price prompt.
        val cost = price.asrPerHour?.let { monthMs / 3_600_000.0 * it }
        Text(
            text = if (cost == null) "设置单价后显示估算花费 ›"
            else "近 30 天花费 ${money(cost)}",
            color = if (cost == null) c.accent else c.text,
            style = RsType.subhead,
            modifier = Modifier
                .padding(top = 6.dp)
                .springClick { showPrice = true }
        )
        Text(
            "用本地转写不花钱，不计入这里。",
            color = c.textTertiary,
            style = RsType.caption,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
    // Uses the same PriceSheet as the language-model card, so saving here also updates the token
    // prices.
    if (showPrice) PriceSheet(repository, price) { showPrice = false }
}

/**
 * The three fields are remembered without a key, so they take their values from the price at
 * opening; later changes to the price flow do not reset what the user is typing.
 */
@Composable
private fun PriceSheet(
    repository: UsageRepository,
    price: UsagePrice,
    onDismiss: () -> Unit
) {
    val c = Rs.colors
    var input by remember { mutableStateOf(price.promptPerMillion.fmt()) }
    var output by remember { mutableStateOf(price.completionPerMillion.fmt()) }
    var asr by remember { mutableStateOf(price.asrPerHour.fmt()) }
    RsSheet(
        title = "单价",
        subtitle = "已按官网价格预填（DeepSeek 白天高峰价、豆包流式识别），" +
            "夜间半价时实际更便宜。只用来估算花费，留空就不显示。",
        onDismiss = onDismiss
    ) {
        Text("大模型 输入（元 / 百万 token）", color = c.textSecondary, style = RsType.caption)
        SheetInput(input, "例如 1") {
            // Only digits and dots get through. Text that still fails to parse, such as "1.2.3" or
            // an empty field, saves as null and hides that cost.
            input = it.filter { ch -> ch.isDigit() || ch == '.' }
        }
        Text("大模型 输出（元 / 百万 token）", color = c.textSecondary, style = RsType.caption)
        SheetInput(output, "例如 2") {
            output = it.filter { ch -> ch.isDigit() || ch == '.' }
        }
        Text("云端转写（元 / 小时）", color = c.textSecondary, style = RsType.caption)
        SheetInput(asr, "例如 0.8") {
            asr = it.filter { ch -> ch.isDigit() || ch == '.' }
        }
        ActionButton("保存", ActionKind.Primary) {
            // All three prices are replaced together, so clearing one field removes only that
            // price and keeps the others as typed.
            repository.setPrice(
                UsagePrice(
                    input.toDoubleOrNull(),
                    output.toDoubleOrNull(),
                    asr.toDoubleOrNull()
                )
            )
            onDismiss()
        }
    }
}

/**
 * Null becomes an empty field. Whole values drop the ".0", so 2.0 shows as "2", and other values
 * use toString, so 0.8 shows as "0.8".
 */
private fun Double?.fmt(): String = this?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }.orEmpty()
