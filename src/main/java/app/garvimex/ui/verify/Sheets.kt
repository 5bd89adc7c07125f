/*
 * Compose building blocks for the verify screens: a themed full-width action button, a modal
 * bottom sheet with a scrolling body, and a framed text field. Each reads its colors from
 * Rs.colors and its typography from RsType at composition time. RsSheet attaches the file-private
 * nested-scroll connection so that body scrolling and the sheet's drag-to-dismiss can share one
 * gesture. Content passed to RsSheet is laid out in a Column below the title. SheetInput holds no
 * text state: the caller owns the value and must feed each onChange result back in.
 */
package app.garvimex.ui.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.theme.fieldBorderColor
import app.garvimex.ui.theme.fieldPlaceholderColor

// Verify's design primitives — sheet, input, buttons. Colors come from [Rs.colors] directly.

// Keeps ModalBottomSheet's scrollable body from dragging the whole sheet: consume the
// UPWARD leftover so the body still scrolls to its end first, then leave DOWNWARD motion
// unconsumed so the sheet drag-dismiss works from anywhere.
private val KeepUpwardScroll = object : NestedScrollConnection {
    // The scroll body passes on only what it could not use, so a negative y is the rest of an
    // upward drag after the body reached its end; reporting it as consumed, with x zeroed, keeps
    // the sheet from moving, e.g. available (3, -40) returns (0, -40), while any non-negative y
    // returns Zero and reaches the sheet.
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset = if (available.y < 0f) available.copy(x = 0f) else Offset.Zero
    // The same rule applies to fling velocity, so an upward fling that overruns the body's end
    // never carries the sheet with it.
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        if (available.y < 0f) available.copy(x = 0f) else Velocity.Zero
}

@Composable
fun ActionButton(
    text: String,
    kind: ActionKind,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Rs.colors
    // Danger pairs a 10%-alpha tint of critical as background with full critical as text, so the
    // label stays strong on a faint fill.
    val (bg, fg) = when (kind) {
        ActionKind.Primary -> c.accent to Color.White
        ActionKind.Secondary -> c.background to c.text
        ActionKind.Danger -> c.critical.copy(alpha = 0.1f) to c.critical
    }
    // The click handler stays attached when disabled; the enabled check inside the lambda is what
    // drops the call. Disabled halves the background's own alpha, so Danger's 0.1 becomes 0.05 and
    // the opaque pairs become 0.5.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .springClick(onClick = { if (enabled) onClick() })
            .clip(RoundedCornerShape(16.dp))
            .background(if (!enabled) bg.copy(alpha = bg.alpha * 0.5f) else bg)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled text is set to 0.5 alpha outright rather than scaled.
        Text(
            text = text,
            color = if (!enabled) fg.copy(alpha = 0.5f) else fg,
            style = RsType.body.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * A modal bottom sheet with a themed title header, an optional subtitle and a scrolling
 * body. `fixedHeight` pins the body to 92% of the available height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RsSheet(
    title: String,
    subtitle: String? = null,
    onDismiss: () -> Unit,
    fixedHeight: Boolean = false,
    showHandle: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Rs.colors
    // skipPartiallyExpanded makes the sheet open straight to full expansion, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // When showHandle is false the drag-handle slot composes nothing.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.card,
        dragHandle = {
            if (showHandle) Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 36.dp, height = 5.dp)
                    .clip(CircleShape)
                    .background(c.separator),
            )
        },
    ) {
        val pad = 20.dp
        // fillMaxHeight comes before verticalScroll, so it bounds the viewport rather than the
        // content. nestedScroll sits outside the scroll so it receives the body's leftover deltas.
        // imePadding sits inside, so the keyboard inset extends the scrollable content instead of
        // shrinking the viewport.
        Column(
            modifier = Modifier
                .then(if (fixedHeight) Modifier.fillMaxHeight(0.92f) else Modifier)
                .nestedScroll(KeepUpwardScroll)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(start = pad, end = pad, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = title, color = c.text, style = RsType.title)
            if (subtitle != null) {
                Text(text = subtitle, color = c.textSecondary, style = RsType.subhead)
            }
            // With the 12dp arrangement gaps on both sides, this spacer puts 26dp between the
            // header and the content.
            Spacer(Modifier.height(2.dp))
            content()
        }
    }
}

/** A framed input box with an accent caret. `wrap` = multi-line (newlines stripped, wraps). */
@Composable
fun SheetInput(
    value: String,
    hint: String,
    wrap: Boolean = false,
    onChange: (String) -> Unit,
) {
    val c = Rs.colors
    // In wrap mode newlines are removed from every edit, e.g. "ab\ncd" becomes "abcd", so the text
    // wraps visually up to six lines but never holds a line break.
    BasicTextField(
        value = value,
        onValueChange = { v -> onChange(if (wrap) v.replace("\n", "") else v) },
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.background)
            .border(1.dp, fieldBorderColor(c), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        textStyle = RsType.body.copy(color = c.text),
        singleLine = !wrap,
        maxLines = if (wrap) 6 else 1,
        cursorBrush = SolidColor(c.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The hint is drawn in the same box as the field, underneath it, and disappears
                // after the first character.
                if (value.isEmpty()) {
                    Text(text = hint, color = fieldPlaceholderColor(c), style = RsType.body)
                }
                inner()
            }
        },
    )
}
