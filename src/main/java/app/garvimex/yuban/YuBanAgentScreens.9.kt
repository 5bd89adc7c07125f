package app.garvimex.yuban

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput

/** 拒绝审批的弹层：展示影响面，可填原因，确认时回调去掉首尾空白的原因。 */
@Composable
private fun RejectSheet(
    request: ApprovalRequest,
    onDismiss: () -> Unit,
    onConfirm: (comment: String) -> Unit,
) {
    val colors = Rs.colors
    // 原因输入按审批 id 记住，换一条审批即重新置空。
    val input = remember(request.id) { mutableStateOf("") }
    RsSheet(
        title = "\u62d2\u7edd\u8fd9\u6761\u5ba1\u6279",
        caption = request.title,
        onDismiss = onDismiss,
    ) {
        Text(
            text = "\u5f71\u54cd\u9762\uff1a" +
                request.impact.ifBlank { "\u65e0\u8bf4\u660e" },
            style = RsType.subhead,
            color = colors.textSecondary,
        )
        Text(
            text = "\u62d2\u7edd\u53ea\u4f1a\u628a\u8fd9\u4e00\u6b65\u505c\u6389\uff0c" +
                "\u4efb\u52a1\u72b6\u6001\u663e\u793a\u300c\u5f85\u4f60\u786e\u8ba4\u300d" +
                "\uff0c\u4e0d\u4f1a\u7b97\u5931\u8d25\u3002",
            style = RsType.caption,
            color = colors.textTertiary,
        )
        SheetInput(
            value = input.value,
            placeholder = "\u539f\u56e0\uff08\u53ef\u7a7a\uff0c\u4f1a\u8fdb\u5ba1\u8ba1\uff09",
            single = true,
            onChange = { setRejectInput(input, it) },
        )
        ActionButton(
            label = "\u786e\u8ba4\u62d2\u7edd",
            kind = ActionKind.Danger,
            onClick = { confirmReject(onConfirm, input) },
        )
        // Cancels through onDismiss alone, so onConfirm is not called.
        ActionButton(
            label = "\u518d\u60f3\u60f3",
            kind = ActionKind.Secondary,
            onClick = onDismiss,
        )
    }
}

private fun readRejectInput(state: MutableState<String>): String {
    return state.value
}

private fun setRejectInput(
    state: MutableState<String>,
    v: String,
) {
    state.value = v
}

private fun confirmReject(
    onConfirm: (String) -> Unit,
    state: MutableState<String>,
) {
    // Whitespace is trimmed only here, on confirm. An all-blank reason reaches onConfirm as an
    // empty string, never null.
    onConfirm(readRejectInput(state).trim())
}
