/*
 * Builds the YuBan text-entry controls in Jetpack Compose: a rounded multi-line field, a
 * pill-shaped send button, and two layouts that combine them for chat and for tasks. Both layouts
 * enable sending only when not busy and the trimmed text is non-empty, and pass that result to the
 * button. The chat layout also applies it to the keyboard's action key. The field tracks its own
 * focus through an interaction source it remembers and restyles its border from that state. Colors
 * come from Rs.colors on each composition, and the bottom inset comes from keyboard visibility.
 */
package app.garvimex.yuban

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.ui.shellBottomPadding
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick

// region layout
fun YuBanChatComposerBottom(keyboardVisible: Boolean): Dp {
    // While the keyboard is shown, the style's keyboard gap replaces the shell's bottom padding,
    // so the two values never add up.
    return if (keyboardVisible) YuBanComposerStyle.keyboardGap else shellBottomPadding
}

@Composable
fun YuBanComposerField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    maxLines: Int = 4,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    testTag: String? = null
) {
    val c = Rs.colors
    // Remembered so the same source survives recomposition; a new source on each pass would drop
    // the collected focus state and the border would never show as focused.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(YuBanComposerStyle.fieldRadius)
    // Focus changes both the border color here and the border width below, where the unfocused
    // width is fixed at 1.dp.
    val border = if (focused) YuBanComposerStyle.fieldBorderFocused(c) else YuBanComposerStyle.fieldBorder(c)

    // Done, Go and Send all route to onImeAction, and a null handler makes them no-ops. In the
    // modifier chain, clip comes before background so the fill follows the rounded shape, and the
    // test tag and focus requester are added only when supplied.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = singleLine,
        maxLines = maxLines,
        textStyle = RsType.body.copy(color = c.text),
        cursorBrush = SolidColor(c.accent),
        interactionSource = interaction,
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        keyboardActions = KeyboardActions(
            onDone = { onImeAction?.invoke() },
            onGo = { onImeAction?.invoke() },
            onSend = { onImeAction?.invoke() }
        ),
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .fillMaxWidth()
            .heightIn(min = YuBanComposerStyle.fieldMinHeight)
            .clip(shape)
            .background(YuBanComposerStyle.fieldFill(c))
            .border(if (focused) YuBanComposerStyle.focusBorderWidth else 1.dp, border, shape),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp)
            ) {
                // The placeholder shows only for a truly empty string, so a value of a single
                // space hides it even though it is blank.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        style = RsType.body,
                        color = YuBanComposerStyle.placeholder(c),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The editable text must be drawn by calling inner. It sits in the same padded
                // Box, on top of the placeholder.
                inner()
            }
        }
    )
}

@Composable
fun YuBanSendButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    onClick: () -> Unit
) {
    val c = Rs.colors
    val shape = RoundedCornerShape(24.dp)
    // The min height and width keep the button at least minTouch in size. The padding comes after
    // springClick, so the padded area also takes taps.
    Box(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .defaultMinSize(minHeight = YuBanComposerStyle.minTouch)
            .heightIn(min = YuBanComposerStyle.minTouch)
            .widthIn(min = YuBanComposerStyle.minTouch)
            .clip(shape)
            .background(
                if (enabled) YuBanComposerStyle.sendEnabledFill(c)
                else YuBanComposerStyle.sendDisabledFill(c)
            )
            .springClick { if (enabled) onClick() }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label color follows enabled, like the fill, so a disabled button reads as inactive.
        Text(
            label,
            color = if (enabled) YuBanComposerStyle.sendEnabledText(c) else YuBanComposerStyle.sendDisabledText(c),
            maxLines = 1,
            style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

@Composable
fun YuBanChatComposer(
    value: String,
    sending: Boolean,
    bottomPadding: Dp,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit
) {
    Rs.colors
    // For example, sending=false with value "  " gives false, and value "hi" gives true. One
    // result gates both the button and the keyboard send.
    val canSend = !sending && value.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = bottomPadding),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The field is disabled while sending, and weight(1f) gives it the width left after the
        // button. The IME handler rechecks canSend so the keyboard cannot send what the button
        // would refuse.
        YuBanComposerField(
            value = value,
            placeholder = "和煜办说一句，回车即发送",
            singleLine = false,
            maxLines = 4,
            enabled = !sending,
            imeAction = ImeAction.Send,
            onValueChange = onValueChange,
            onImeAction = { if (canSend) onSend() },
            modifier = Modifier.weight(1f),
            testTag = "yuban-chat-input"
        )
        // onSend is passed unguarded because YuBanSendButton drops taps when enabled is false.
        YuBanSendButton(
            label = if (sending) "处理中" else "发送",
            enabled = canSend,
            testTag = "yuban-chat-send",
            onClick = onSend
        )
    }
}

@Composable
fun YuBanComposerBlock(
    value: String,
    placeholder: String,
    label: String,
    busy: Boolean,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    focusRequester: FocusRequester? = null
) {
    // This field has no IME handler and keeps the default action, so a task is sent only through
    // the button below.
    YuBanComposerField(
        value = value,
        placeholder = placeholder,
        singleLine = false,
        maxLines = 3,
        enabled = !busy,
        focusRequester = focusRequester,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        testTag = "yuban-task-input"
    )
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.End
    ) {
        // The button uses the same enable rule as the chat composer, with busy in place of
        // sending.
        YuBanSendButton(
            label = label,
            enabled = !busy && value.isNotBlank(),
            testTag = "yuban-task-send",
            onClick = onSend
        )
    }
}
// endregion
