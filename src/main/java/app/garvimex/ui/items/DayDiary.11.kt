/*
 * Shows a modal bottom sheet where the user picks a period of diary days, exports them as JSON and
 * passes the saved file to the system share chooser. Each recomposition derives the `from`/`to`
 * pair from the selected `range` and the anchor `date`, and the export button reads that pair when
 * tapped. The button launches a coroutine on the composition scope that builds the export, saves
 * it, then starts a share Intent, and it reports problems through `LiveRegions.announce`. The
 * remembered flags `isExporting`, `dayPicking` and `isRangePickerOpen` block double taps and open
 * the nested picker sheets.
 */
package app.garvimex.ui.items

import android.content.Intent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garvimex.diary.DiaryRepository
import app.garvimex.ui.theme.Rs
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.TemporalAdjusters
import kotlin.Unit
import kotlin.comparisons.minOf
import kotlinx.coroutines.launch

/* -------------------------------------------------------------------------- */
/* Export sheet.                                                              */
/* -------------------------------------------------------------------------- */

private enum class Range { Day, Week, Month, Custom }

/**
 * `date` anchors the Day, Week and Month periods, and `onClose` is passed as the sheet's dismiss
 * request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportSheet(
    diary: DiaryRepository,
    date: LocalDate,
    onClose: () -> Unit,
) {
    val c = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `cloudSync` only tints the cloud icon and label in the period header and is not passed to
    // the export.
    val cloudSync by diary.cloudSync.collectAsState()
    var range by remember { mutableStateOf(Range.Day) }
    var isExporting by remember { mutableStateOf(false) }
    var dayPicking by remember { mutableStateOf(false) }
    var isRangePickerOpen by remember { mutableStateOf(false) }
    // The default custom period is the seven days ending at `date`, inclusive: six days before it
    // through `date` itself.
    var customRange by remember { mutableStateOf(date.minusDays(6) to date) }
    // Week and month ranges never reach past today.
    val (from, to) = when (range) {
        Range.Day   -> date to date
        // `previousOrSame(MONDAY)` keeps `date` if it is a Monday. For a Thursday it steps back
        // three days, and the end is the following Sunday, or today if that Sunday has not come
        // yet.
        Range.Week  -> {
            val monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            monday to minOf(monday.plusDays(6), LocalDate.now())
        }
        // The month runs from day 1 to the month's real last day (29 in a leap-year February),
        // again capped at today.
        Range.Month -> date.withDayOfMonth(1) to
                       minOf(date.with(TemporalAdjusters.lastDayOfMonth()), LocalDate.now())
        // `customRange` changes only through the `RangePickerSheet` callback further down.
        Range.Custom -> customRange
    }
    // `skipPartiallyExpanded = true` opens the sheet fully instead of stopping at a half-height
    // state.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.background,
        dragHandle = { Box(Modifier.padding(vertical = 10.dp).size(width = 36.dp, height = 5.dp).clip(CircleShape).background(c.separator)) },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp).padding(bottom = 12.dp),
        ) {
            Text("Экспорт", fontFamily = Geist, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, letterSpacing = (-0.4).sp, color = c.label)
            Spacer(Modifier.height(4.dp))
            Text(
                "Собирает дни за период в JSON — то, что ты видел здесь, без двойника и искусственной тишины.",
                fontFamily = Geist, fontWeight = FontWeight.Normal, fontSize = 12.5.sp, lineHeight = 17.sp, color = c.secondary,
            )
            // The label follows `range` only; it changes no export behaviour.
            val cloudLabel = when (range) {
                Range.Day -> "Облако (1 день)"
                Range.Week -> "Облако (недели)"
                Range.Month -> "Облако (месяц)"
                Range.Custom -> "Облако"
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("ПЕРИОД", fontFamily = Geist, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.66.sp, color = c.tertiary, modifier = Modifier.weight(1f))
                Icon(Rsic.cloud, null, modifier = Modifier.size(13.dp), tint = if (cloudSync) c.secondary else c.quaternary)
                Spacer(Modifier.width(5.dp))
                Text(cloudLabel, fontFamily = Geist, fontWeight = FontWeight.Normal, fontSize = 10.5.sp, color = if (cloudSync) c.secondary else c.quaternary)
            }
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.control).padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Each pair links a `Range` to its segment caption. The selected segment gets the
                // background fill and a heavier weight so it stands out against the control
                // colour.
                listOf(Range.Day to "День", Range.Week to "Неделя", Range.Month to "Месяц", Range.Custom to "Дата").forEach { (r, l) ->
                    val a = range == r
                    Box(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                            .background(if (a) c.background else Color.Transparent)
                            .clickable {
                                // Tapping "Дата" opens the range picker on every tap, even when
                                // Custom is already selected. This lets the user re-pick the
                                // period without switching away first.
                                if (r == Range.Custom) isRangePickerOpen = true
                                range = r
                            }
                            .padding(vertical = 7.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            l,
                            fontFamily = Geist,
                            fontWeight = if (a) FontWeight.SemiBold else FontWeight.Medium,
                            fontSize = 12.5.sp,
                            letterSpacing = (-0.07).sp,
                            color = if (a) c.label else c.secondary,
                        )
                    }
                }
            }
            Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("ИЛИ ОДНА ДАТА", fontFamily = Geist, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, letterSpacing = 0.66.sp, color = c.quaternary)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f).height(0.5.dp).background(c.separator))
            }
            // Tapping the row sets `dayPicking`, which shows `DayPickerSheet` inside this sheet's
            // content.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.group).clickable { dayPicking = true }
                    .padding(horizontal = 11.dp, vertical = 9.5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Rsic.calendar, null, tint = c.tertiary, modifier = Modifier.size(12.dp))
                Spacer(Modifier.width(7.dp))
                // Shows `from` rather than `date`, so in Week mode this is the Monday and in Month
                // mode the first of the month.
                Text(
                    from.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)),
                    fontFamily = Geist, fontWeight = FontWeight.Medium, fontSize = 12.5.sp, modifier = Modifier.weight(1f), color = c.label,
                )
                Icon(Rsic.chevRight, null, tint = c.quaternary, modifier = Modifier.size(11.dp))
            }
            // The span line appears only for periods longer than one day, so Day mode shows just
            // the full date above.
            if (from != to) {
                Text(
                    "${from.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))} — ${to.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))}",
                    fontFamily = Geist, fontWeight = FontWeight.Normal, fontSize = 11.5.sp, color = c.quaternary,
                    modifier = Modifier.padding(top = 6.dp).align(Alignment.CenterHorizontally),
                )
            }
            // This hint is announced as soon as the export starts, before any result is known.
            val exportHint = "Собрано ещё не было — соберём когда нажмёшь"
            androidx.compose.material3.ExtendedFloatingActionButton(
                onClick = {
                    if (isExporting) return@ExtendedFloatingActionButton
                    isExporting = true
                    LiveRegions.announce(context, exportHint)
                    scope.launch {
                        // `runCatching` turns any exception from the build into the `onFailure`
                        // branch. The result's `key` names the file, for example
                        // "garvimex-<key>.json", and its `json` becomes the file content.
                        runCatching { buildAndPersistExport(diary, from, to) }
                            .onSuccess { result ->
                                val fname = "garvimex-${result.key}.json"
                                // A null URI means the file was not saved. The user hears a
                                // message and `return@onSuccess` leaves only this lambda, so the
                                // share step is skipped but the code after the chain still runs.
                                val uri = saveExport(context, fname, result.json)
                                    ?: run {
                                        LiveRegions.announce(context, "Не удалось сохранить файл")
                                        return@onSuccess
                                    }
                                // `FLAG_GRANT_READ_URI_PERMISSION` lets the app the user picks
                                // read the content URI passed in `EXTRA_STREAM`.
                                val share = Intent(Intent.ACTION_SEND).apply {
                                    type = "application/json"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    putExtra(Intent.EXTRA_SUBJECT, fname)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                // Wrapping the Intent in `createChooser` shows the app list every
                                // time rather than reusing a default handler.
                                context.startActivity(Intent.createChooser(share, "Отправить экспорт"))
                            }
                            .onFailure { e ->
                                val jsonErr = (e is JsonSerializationException) || e.cause is JsonSerializationException
                                val msg = if (jsonErr) "Не удалось упаковать экспорт"
                                else "Экспорт не готов: ${e.message ?: e::class.java.simpleName}"
                                LiveRegions.announce(context, msg)
                            }
                        // This runs after both branches, including the early return when saving
                        // fails, so the button is re-enabled in every outcome that reaches this
                        // line.
                        isExporting = false
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                icon = {
                    if (isExporting) {
                        // `pulse` exists only while `isExporting` is true. When the flag clears,
                        // this branch leaves composition and the `LaunchedEffect` loop is
                        // cancelled, so nothing stops the endless `while (true)` explicitly.
                        val pulse = remember { Animatable(0f) }
                        LaunchedEffect(Unit) {
                            while (true) {
                                // Each pass animates alpha toward 0 and then toward 1 over 500 ms
                                // per leg, so one full pulse takes about a second.
                                pulse.animateTo(0f, animationSpec = tween(500))
                                pulse.animateTo(1f, animationSpec = tween(500))
                            }
                        }
                        // The icon grows from 12 dp to 14 dp while exporting, and its alpha is
                        // read in `graphicsLayer`, so the pulse redraws without re-laying out the
                        // button.
                        Icon(Rsic.export, null, modifier = Modifier.size(14.dp).graphicsLayer { alpha = pulse.value })
                    } else {
                        Icon(Rsic.export, null, modifier = Modifier.size(12.dp))
                    }
                },
                text = { Text("Собрать для разбора", fontFamily = Geist, fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp, letterSpacing = (-0.07).sp) },
                containerColor = c.label,
                contentColor = c.background,
            )
        }
        if (dayPicking) {
            // The picker starts at `from` and only receives a close callback.
            DayPickerSheet(
                date = from,
                onClose = { dayPicking = false },
            )
        }
    }
    if (isRangePickerOpen) {
        // This sheet is placed outside the `ModalBottomSheet` and opens from the current
        // `customRange`. Choosing a period stores it and closes the picker; dismissing it, through
        // the trailing lambda, closes it without changes and leaves `range` on Custom with the
        // previous pair.
        RangePickerSheet(
            customRange,
            { r ->
                customRange = r
                isRangePickerOpen = false
            },
        ) { isRangePickerOpen = false }
    }
}
