/*
 * Maps each tap or long press on rendered rich text to a URL with urlAt, using the annotated
 * string and the latest text layout in layoutDelegate. A long-pressed link is copied with haptic
 * feedback and a toast, and a tapped link is passed to onOpenLink. Gestures that miss a link go to
 * onLongPressElse or onTapElse. A null callback makes that gesture do nothing.
 */
package app.garvimex.ui.markdown

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * 富文本的点按处理：点到链接就打开，长按链接复制；没点到链接时交给回调。
 */
internal class MdLinkTouchHandler(
    private val annotated: AnnotatedString,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val onLongPressElse: (() -> Unit)?,
    private val layoutDelegate: MutableState<TextLayoutResult?>,
    private val onOpenLink: ((String) -> Unit)?,
    private val onTapElse: (() -> Unit)?,
) : PointerInputEventHandler {
    /**
     * layoutDelegate.value is read on every gesture, so a layout set after composition is still
     * used.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { pos ->
                val url = urlAt(layoutDelegate.value, annotated, pos)
                if (url != null) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    copyText(context, "链接", url)
                    Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                } else {
                    onLongPressElse?.invoke()
                }
            },
            onTap = { pos ->
                val url = urlAt(layoutDelegate.value, annotated, pos)
                if (url != null) {
                    onOpenLink?.invoke(url)
                } else {
                    onTapElse?.invoke()
                }
            },
        )
    }
}
