package app.garvimex.yuban

import androidx.compose.runtime.MutableState

private fun formatFileSize(bytes: Long): String {
    // Zero and negative sizes both print as 0B.
    if (bytes <= 0L) return "0B"
    if (bytes < 1024) return "${bytes}B"
    // Integer division truncates, so 1536 bytes shows as 1KB; MB and GB keep decimals instead.
    if (bytes < 1024 * 1024) return "${bytes / 1024}KB"
    if (bytes < 1024 * 1024 * 1024) return "%.1fMB".format(bytes / 1024.0 / 1024.0)
    return "%.2fGB".format(bytes / 1024.0 / 1024.0 / 1024.0)
}

// A quota of zero or less means no quota has been set.
private fun formatBytesQuota(bytes: Long): String {
    if (bytes <= 0L) return "未设置"
    return formatFileSize(bytes)
}

internal fun setApprovalRequest(state: MutableState<ApprovalRequest?>, request: ApprovalRequest?) {
    state.value = request
}

private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRejectReason(state: MutableState<String>, value: String) {
    state.value = value
}
