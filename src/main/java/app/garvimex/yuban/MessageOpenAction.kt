/*
 * Bundles a notification and the state it affects into a no-argument callback. Each call forwards
 * everything to openNotification, so the opening logic lives there and this object only fixes its
 * arguments.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState

internal class MessageOpenAction(
    private val n: NotificationItem,
    private val store: YuBanStore,
    private val workspace: WorkspaceData,
    private val openedTaskId: MutableState<String?>,
    private val openedFocus: MutableState<Boolean>,
    private val opened: MutableState<NotificationItem?>,
    private val onOpenLink: (NotificationItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        openNotification(
            store = store,
            workspace = workspace,
            openedTaskId = openedTaskId,
            openedFocus = openedFocus,
            opened = opened,
            item = n,
            onOpenLink = onOpenLink,
        )
    }
}
