package app.garvimex.yuban

/** 点名册里取选中 id 的审批。 */
suspend fun YuBanAgentStore.loadRosterApprovals(selected: String): List<ApprovalRequest> =
    approvalsOf(selected)
