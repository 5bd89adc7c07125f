package app.garvimex.ui.items

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import app.garvimex.transcribe.SegmentTranscript
import app.garvimex.transcribe.TranscriptLine
import java.time.LocalDate
import java.time.YearMonth

// This file holds part of the DayDiary top-level declarations: the day-line merging and date
// conversion helpers, plus small state readers and writers used by the date picker strip, the
// day cells, the order toggle, the lines header, the export sheet, and the choice and switch
// controls. The composables that these helpers serve are declared in other parts of the file.

fun dayLines(segments: List<SegmentTranscript>): List<TranscriptLine> =
    segments.flatMap { it.lines }.sortedBy { it.startAt }

/**
 * The day follows the device's current time zone, so one instant can fall on different dates;
 * epoch millis 0 is 1970-01-01 in UTC but 1969-12-31 at UTC-5.
 */
fun dateOf(at: Long): LocalDate =
    java.time.Instant.ofEpochMilli(at)
        .atZone(java.time.ZoneId.systemDefault())
        .toLocalDate()

/**
 * Assigning value makes Compose recompose every reader of this state.
 */
private fun MutableState<YearMonth>.setDisplayedMonth(month: YearMonth) { value = month }

/**
 * Reading value inside a composable subscribes that composable to later changes of this state.
 */
private fun State<Set<LocalDate>>.markedDaysOf(): Set<LocalDate> = value

private fun State<Set<LocalDate>>.monthDaysOf(): Set<LocalDate> = value

private fun State<Set<LocalDate>>.selectedDaysOf(): Set<LocalDate> = value

private fun State<Float>.stripOffsetOf(): Float = value

private fun State<Color>.dayCellBackground(): Color = value

private fun State<Float>.orderToggleAnim(): Float = value

private fun State<Float>.linesHeaderAnim(): Float = value

private fun State<Boolean>.exportSheetFlag(): Boolean = value

private fun MutableState<Range>.setExportRange(range: Range) { value = range }

/**
 * Both ends are replaced in one write, so readers never see one end changed without the other.
 */
private fun MutableState<Pair<LocalDate, LocalDate>>.setPickedRange(
    pair: Pair<LocalDate, LocalDate>
) { value = pair }

private fun State<Color>.choiceFill(): Color = value

private fun State<Color>.choiceText(): Color = value

private fun State<Color>.switchTrack(): Color = value

private fun State<Dp>.switchThumbOffset(): Dp = value
