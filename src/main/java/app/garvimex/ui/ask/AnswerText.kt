/*
 * Renders an assistant reply through MarkdownView in the theme's text color and body style, with
 * line height raised to 24sp.
 */
package app.garvimex.ui.ask

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.garvimex.ui.markdown.MarkdownView
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

/** Assistant reply rendered as markdown. */
@Composable
fun AnswerText(text: String) {
    MarkdownView(text, color = Rs.colors.text, style = RsType.body.copy(lineHeight = 24.sp))
}
